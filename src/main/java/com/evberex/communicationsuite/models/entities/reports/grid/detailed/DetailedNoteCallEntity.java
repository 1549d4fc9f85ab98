/*
 * Holds one flat row of report figures: counts, durations, costs, ratios, averages and personnel
 * values, some as numbers and some as text. It can be filled through setters, through an
 * all-arguments constructor or through a fluent builder, and Jackson writes it to JSON without its
 * null properties. A builder chain starts at builder(), which returns the private concrete
 * builder. Each setter stores a value and returns self() so calls can chain, and build() passes
 * the builder to the protected constructor. That constructor first hands the builder to
 * ReportModel's constructor and then copies every field of this class, so the builder's fields and
 * the entity's fields must stay in step.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.detailed;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.evberex.communicationsuite.models.dto.ReportModel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * Getters and setters are generated for each field, so an entity stays mutable after build(). The
 * all-arguments constructor takes the 36 fields of this class in declaration order and calls
 * ReportModel's no-argument constructor. Reordering fields therefore changes its signature, and
 * swapping two String fields would still compile while silently exchanging values at positional
 * call sites. NON_NULL makes Jackson skip null properties on output, so an entity built with only
 * callCount(5) serializes callCount plus any ReportModel properties that are not null, not 36 null
 * entries.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DetailedNoteCallEntity extends ReportModel implements Serializable {

    /**
     * Java serialization checks this id when reading a stream and fails with InvalidClassException
     * on a mismatch, so keep it unchanged when making compatible field edits.
     */
    private static final long serialVersionUID = 8600714866171866755L;

    /**
     * Every field uses a wrapper type, so an unset value is null rather than 0. Under NON_NULL
     * that null drops the property from JSON instead of printing a zero.
     */
    private Integer callCount;
    /**
     * Typed as Object, so any value can be stored. Jackson serializes it by its runtime type, and
     * the builder and constructor store the reference without copying the object.
     */
    private Object note;
    private String duration;
    private String cost;
    private Integer legCount;
    private Long rCount;
    private Integer noteId;
    private Integer durationValue;
    private String avgResponseTime;
    private String avgUnansweredTime;
    private String avgCost;
    /**
     * Several names come in pairs: a Float such as avgDurationDb or missedCallRatios beside a
     * String such as avgDuration or missedCallRatio. Nothing in this class derives one from the
     * other, so a caller who wants both in the output must set both.
     */
    private Float avgDurationDb;
    private String avgDuration;
    private Float missedCallRatios;
    private String missedCallRatio;
    private Integer missedCount;
    private Float shortDurationCallRatios;
    private Integer shortDurationCallCount;
    private String shortDurationCallRatio;
    private Integer answeredCallCount;
    private Float answeredCallRatios;
    private Integer unansweredCallCount;
    private Float unansweredCallRatios;
    private String unansweredCallRatio;
    private String answeredCallRatio;
    private Integer faultCount;
    private Float faultRatios;
    private Integer busyCount;
    private Float busyRatios;
    private String faultRatio;
    private String busyRatio;
    private Double answer10CallSum;
    private Double averageUnansweredTimeSum;
    private Integer uniquePersonnelCount;
    private Float avgDurationPerPersonnel;
    private String avgDurationPerPerson;

    /**
     * Reached only through build(). super(builder) runs first so ReportModel takes its own values
     * from the same builder, then each field of this class is copied across. A builder field that
     * is not copied here is silently lost, so a new field needs its declaration, a builder field,
     * a setter, a line here and an entry in the builder's toString.
     */
    protected DetailedNoteCallEntity(DetailedNoteCallEntityBuilder<?, ?> builder) {
        super(builder);
        this.callCount = builder.callCount;
        this.note = builder.note;
        this.duration = builder.duration;
        this.cost = builder.cost;
        this.legCount = builder.legCount;
        this.rCount = builder.rCount;
        this.noteId = builder.noteId;
        this.durationValue = builder.durationValue;
        this.avgResponseTime = builder.avgResponseTime;
        this.avgUnansweredTime = builder.avgUnansweredTime;
        this.avgCost = builder.avgCost;
        this.avgDurationDb = builder.avgDurationDb;
        this.avgDuration = builder.avgDuration;
        this.missedCallRatios = builder.missedCallRatios;
        this.missedCallRatio = builder.missedCallRatio;
        this.missedCount = builder.missedCount;
        this.shortDurationCallRatios = builder.shortDurationCallRatios;
        this.shortDurationCallCount = builder.shortDurationCallCount;
        this.shortDurationCallRatio = builder.shortDurationCallRatio;
        this.answeredCallCount = builder.answeredCallCount;
        this.answeredCallRatios = builder.answeredCallRatios;
        this.unansweredCallCount = builder.unansweredCallCount;
        this.unansweredCallRatios = builder.unansweredCallRatios;
        this.unansweredCallRatio = builder.unansweredCallRatio;
        this.answeredCallRatio = builder.answeredCallRatio;
        this.faultCount = builder.faultCount;
        this.faultRatios = builder.faultRatios;
        this.busyCount = builder.busyCount;
        this.busyRatios = builder.busyRatios;
        this.faultRatio = builder.faultRatio;
        this.busyRatio = builder.busyRatio;
        this.answer10CallSum = builder.answer10CallSum;
        this.averageUnansweredTimeSum = builder.averageUnansweredTimeSum;
        this.uniquePersonnelCount = builder.uniquePersonnelCount;
        this.avgDurationPerPersonnel = builder.avgDurationPerPersonnel;
        this.avgDurationPerPerson = builder.avgDurationPerPerson;
    }

    /**
     * Entry point for fluent construction. The wildcard return type hides the concrete builder,
     * but chained calls still return it, so builder().callCount(3).noteId(7).build() yields an
     * entity with those two values set and every other field of this class null.
     */
    public static DetailedNoteCallEntityBuilder<?, ?> builder() {
        return new DetailedNoteCallEntityBuilderImpl();
    }

    /**
     * Self-typed builder: C is the entity being built and B is the concrete builder type, so each
     * setter can return B and a subclass builder keeps its own type through a chain. Values are
     * held until build(). Calling a setter twice for the same field keeps only the later value.
     */
    public static abstract class DetailedNoteCallEntityBuilder<C extends DetailedNoteCallEntity, B extends DetailedNoteCallEntityBuilder<C, B>>
            extends ReportModel.ReportModelBuilder<C, B> {
        /**
         * Mirrors the entity fields one to one. All of them start null, so any field left unset
         * reaches the entity as null.
         */
        private Integer callCount;
        private Object note;
        private String duration;
        private String cost;
        private Integer legCount;
        private Long rCount;
        private Integer noteId;
        private Integer durationValue;
        private String avgResponseTime;
        private String avgUnansweredTime;
        private String avgCost;
        private Float avgDurationDb;
        private String avgDuration;
        private Float missedCallRatios;
        private String missedCallRatio;
        private Integer missedCount;
        private Float shortDurationCallRatios;
        private Integer shortDurationCallCount;
        private String shortDurationCallRatio;
        private Integer answeredCallCount;
        private Float answeredCallRatios;
        private Integer unansweredCallCount;
        private Float unansweredCallRatios;
        private String unansweredCallRatio;
        private String answeredCallRatio;
        private Integer faultCount;
        private Float faultRatios;
        private Integer busyCount;
        private Float busyRatios;
        private String faultRatio;
        private String busyRatio;
        private Double answer10CallSum;
        private Double averageUnansweredTimeSum;
        private Integer uniquePersonnelCount;
        private Float avgDurationPerPersonnel;
        private String avgDurationPerPerson;

        /**
         * Lets the setters declared here return the concrete builder type without a cast.
         */
        @Override
        protected abstract B self();

        /**
         * Left abstract so that only the concrete builder decides which entity class is created.
         */
        @Override
        public abstract C build();

        /**
         * Every setter follows the same pattern: store the argument, including null, with no
         * validation, and return self() to continue the chain.
         */
        public B callCount(Integer callCount) {
            this.callCount = callCount;
            return self();
        }

        /**
         * Any object is accepted here, and its reference is kept as given.
         */
        public B note(Object note) {
            this.note = note;
            return self();
        }

        public B duration(String duration) {
            this.duration = duration;
            return self();
        }

        public B cost(String cost) {
            this.cost = cost;
            return self();
        }

        public B legCount(Integer legCount) {
            this.legCount = legCount;
            return self();
        }

        /**
         * The stored Long is held as is and copied into the entity's rCount without conversion.
         */
        public B rCount(Long rCount) {
            this.rCount = rCount;
            return self();
        }

        public B noteId(Integer noteId) {
            this.noteId = noteId;
            return self();
        }

        public B durationValue(Integer durationValue) {
            this.durationValue = durationValue;
            return self();
        }

        public B avgResponseTime(String avgResponseTime) {
            this.avgResponseTime = avgResponseTime;
            return self();
        }

        public B avgUnansweredTime(String avgUnansweredTime) {
            this.avgUnansweredTime = avgUnansweredTime;
            return self();
        }

        public B avgCost(String avgCost) {
            this.avgCost = avgCost;
            return self();
        }

        public B avgDurationDb(Float avgDurationDb) {
            this.avgDurationDb = avgDurationDb;
            return self();
        }

        public B avgDuration(String avgDuration) {
            this.avgDuration = avgDuration;
            return self();
        }

        public B missedCallRatios(Float missedCallRatios) {
            this.missedCallRatios = missedCallRatios;
            return self();
        }

        public B missedCallRatio(String missedCallRatio) {
            this.missedCallRatio = missedCallRatio;
            return self();
        }

        public B missedCount(Integer missedCount) {
            this.missedCount = missedCount;
            return self();
        }

        public B shortDurationCallRatios(Float shortDurationCallRatios) {
            this.shortDurationCallRatios = shortDurationCallRatios;
            return self();
        }

        public B shortDurationCallCount(Integer shortDurationCallCount) {
            this.shortDurationCallCount = shortDurationCallCount;
            return self();
        }

        public B shortDurationCallRatio(String shortDurationCallRatio) {
            this.shortDurationCallRatio = shortDurationCallRatio;
            return self();
        }

        public B answeredCallCount(Integer answeredCallCount) {
            this.answeredCallCount = answeredCallCount;
            return self();
        }

        public B answeredCallRatios(Float answeredCallRatios) {
            this.answeredCallRatios = answeredCallRatios;
            return self();
        }

        public B unansweredCallCount(Integer unansweredCallCount) {
            this.unansweredCallCount = unansweredCallCount;
            return self();
        }

        public B unansweredCallRatios(Float unansweredCallRatios) {
            this.unansweredCallRatios = unansweredCallRatios;
            return self();
        }

        public B unansweredCallRatio(String unansweredCallRatio) {
            this.unansweredCallRatio = unansweredCallRatio;
            return self();
        }

        public B answeredCallRatio(String answeredCallRatio) {
            this.answeredCallRatio = answeredCallRatio;
            return self();
        }

        public B faultCount(Integer faultCount) {
            this.faultCount = faultCount;
            return self();
        }

        public B faultRatios(Float faultRatios) {
            this.faultRatios = faultRatios;
            return self();
        }

        public B busyCount(Integer busyCount) {
            this.busyCount = busyCount;
            return self();
        }

        public B busyRatios(Float busyRatios) {
            this.busyRatios = busyRatios;
            return self();
        }

        public B faultRatio(String faultRatio) {
            this.faultRatio = faultRatio;
            return self();
        }

        public B busyRatio(String busyRatio) {
            this.busyRatio = busyRatio;
            return self();
        }

        public B answer10CallSum(Double answer10CallSum) {
            this.answer10CallSum = answer10CallSum;
            return self();
        }

        public B averageUnansweredTimeSum(Double averageUnansweredTimeSum) {
            this.averageUnansweredTimeSum = averageUnansweredTimeSum;
            return self();
        }

        public B uniquePersonnelCount(Integer uniquePersonnelCount) {
            this.uniquePersonnelCount = uniquePersonnelCount;
            return self();
        }

        public B avgDurationPerPersonnel(Float avgDurationPerPersonnel) {
            this.avgDurationPerPersonnel = avgDurationPerPersonnel;
            return self();
        }

        /**
         * The last setter; like the others, it accepts any string and performs no formatting or
         * checking.
         */
        public B avgDurationPerPerson(String avgDurationPerPerson) {
            this.avgDurationPerPerson = avgDurationPerPerson;
            return self();
        }

        /**
         * Describes the builder state for logging or debugging, starting with ReportModel's
         * builder text from super.toString(). Unset fields print as null, and note prints through
         * its own toString().
         */
        @Override
        public String toString() {
            return "DetailedNoteCallEntity.DetailedNoteCallEntityBuilder(super=" + super.toString() + ", callCount="
                    + this.callCount + ", note=" + this.note + ", duration=" + this.duration + ", cost=" + this.cost
                    + ", legCount=" + this.legCount + ", rCount=" + this.rCount + ", noteId=" + this.noteId
                    + ", durationValue=" + this.durationValue + ", avgResponseTime=" + this.avgResponseTime
                    + ", avgUnansweredTime=" + this.avgUnansweredTime + ", avgCost=" + this.avgCost + ", avgDurationDb="
                    + this.avgDurationDb + ", avgDuration=" + this.avgDuration + ", missedCallRatios="
                    + this.missedCallRatios + ", missedCallRatio=" + this.missedCallRatio + ", missedCount="
                    + this.missedCount + ", shortDurationCallRatios=" + this.shortDurationCallRatios
                    + ", shortDurationCallCount=" + this.shortDurationCallCount + ", shortDurationCallRatio="
                    + this.shortDurationCallRatio + ", answeredCallCount=" + this.answeredCallCount
                    + ", answeredCallRatios=" + this.answeredCallRatios + ", unansweredCallCount="
                    + this.unansweredCallCount + ", unansweredCallRatios=" + this.unansweredCallRatios
                    + ", unansweredCallRatio=" + this.unansweredCallRatio + ", answeredCallRatio="
                    + this.answeredCallRatio + ", faultCount=" + this.faultCount + ", faultRatios=" + this.faultRatios
                    + ", busyCount=" + this.busyCount + ", busyRatios=" + this.busyRatios + ", faultRatio="
                    + this.faultRatio + ", busyRatio=" + this.busyRatio + ", answer10CallSum=" + this.answer10CallSum
                    + ", averageUnansweredTimeSum=" + this.averageUnansweredTimeSum + ", uniquePersonnelCount="
                    + this.uniquePersonnelCount + ", avgDurationPerPersonnel=" + this.avgDurationPerPersonnel
                    + ", avgDurationPerPerson=" + this.avgDurationPerPerson + ")";
        }
    }

    /**
     * Concrete builder bound to DetailedNoteCallEntity itself. Because it is private, callers can
     * reach it only through builder().
     */
    private static final class DetailedNoteCallEntityBuilderImpl extends
            DetailedNoteCallEntityBuilder<DetailedNoteCallEntity, DetailedNoteCallEntityBuilderImpl> {
        /**
         * Returning this keeps one builder instance through the whole chain, so every setter call
         * writes to the same object.
         */
        @Override
        protected DetailedNoteCallEntityBuilderImpl self() {
            return this;
        }

        @Override
        public DetailedNoteCallEntity build() {
            // Each call creates a new entity from the current builder values, so a builder can be
            // reused. Two entities built from the same builder share the same note reference.
            return new DetailedNoteCallEntity(this);
        }
    }

}

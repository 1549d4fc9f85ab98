/*
 * Turns job-order instruction rows into instruction text, either as one body string or as one
 * spreadsheet row per GSM. Both public methods first call pairUnits, which groups rows by GSM in
 * the order they first appear. For each GSM it pairs every setup row with a cancel row of the same
 * package type but a different tariff, which yields InstructionUnit objects. buildBody renders
 * only the first GSM when count is at most 1; otherwise it renders the groups that
 * buildSortedGroups forms from units with equal GroupKey values, and buildExcelRows always uses
 * those sorted groups. TRAVEL_CLAUSE is added only when a unit has both the travel and the
 * voice-tariff flag.
 */
package com.evberex.communicationsuite.utilities.joborders;

import com.evberex.communicationsuite.models.entities.reports.grid.JobOrderInstructionRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import org.springframework.util.CollectionUtils;

/**
 * Talimat satırlarını gövde metni ve Excel çıktısı için iki modlu gruplar:
 * tekil GSM (count ≤ 1) veya birleşik bloklar (count > 1).
 */
public final class JobOrderInstructionGrouper {

    /**
     * Used only in grouped mode, where it is followed by a blank line before the first group.
     */
    private static final String OPENING_SENTENCE =
            "Aşağıdaki hatlar hakkında belirtilen işlemlerin yapılmasını rica ederim:";
    /**
     * Used by buildGroupHeader for every multi-member group that is not a cancel-plus-setup pair,
     * including cancel-only and activate/deactivate groups.
     */
    private static final String GROUP_PREFIX_SETUP_ONLY = "Bu numaralara ";
    private static final String GROUP_PREFIX_COMBINED = "Bu numaraların üzerindeki ";
    private static final String NUMARALI_HATTA = " numaralı hatta ";
    private static final String RICA_EDERIM = " rica ederim.";
    private static final String VE = " ve ";
    /**
     * Begins with a comma so it attaches straight after the preceding instruction text; in
     * single-GSM mode it goes before RICA_EDERIM.
     */
    private static final String TRAVEL_CLAUSE =
            ", TYG ve Akıllı Yurtdışı tanımlanmasını ve yurtdışı ayarlarının açılmasını";

    /**
     * pairUnits compares these with equalsIgnoreCase, so letter case in the rows does not matter;
     * rows whose code matches none of them, including a null code, produce no unit.
     */
    private static final String OP_CANCEL_ONLINE = "cancelOnline";
    private static final String OP_CANCEL_OFFLINE = "cancelOffline";
    private static final String OP_SET_ONLINE = "setOnline";
    private static final String OP_SET_OFFLINE = "setOffline";
    private static final String OP_ACTIVATE = "Activate";
    private static final String OP_DEACTIVATE = "Deactivate";

    /**
     * The prefix comes from the offlineExists argument for every cancel and setup text, not from
     * whether the row's own code is the online or offline variant.
     */
    private static final String ONLINE_PREFIX = "online olarak ";
    private static final String OFFLINE_PREFIX = "offline olarak ";
    private static final String CANCEL_SUFFIX = " paketinin iptal edilmesini";
    private static final String SETUP_SUFFIX = " tanımlanmasını";

    private JobOrderInstructionGrouper() {
    }

    /**
     * Talimat gövde metnini üretir. count ≤ 1 ise tek GSM modu, aksi halde
     * gruplu mod kullanılır.
     */
    public static String buildBody(List<JobOrderInstructionRow> rows, int count, boolean offlineExists) {
        // A null or empty list returns before count is looked at, so even grouped mode yields ""
        // rather than the opening sentence.
        if (CollectionUtils.isEmpty(rows)) {
            return "";
        }
        Map<String, List<InstructionUnit>> unitsByGsm = pairUnits(rows, offlineExists);
        // Zero and negative counts also select single mode, and that mode renders only the first
        // GSM in the map even when the rows hold several.
        if (count <= 1) {
            return renderSingleGsmMode(unitsByGsm);
        }
        return renderGroupedMode(unitsByGsm);
    }

    /**
     * Her GSM için ayrı bir Excel satırı üretir. Satırlar gruplu görünümdeki
     * grup sırasını ve grup içi sırayı izler; metin grubun ilk üyesinden
     * alınır, seyahat cümlesi her üye için ayrıca eklenir.
     */
    public static List<ExcelRow> buildExcelRows(List<JobOrderInstructionRow> rows, boolean offlineExists) {
        if (CollectionUtils.isEmpty(rows)) {
            return List.of();
        }
        Map<String, List<InstructionUnit>> unitsByGsm = pairUnits(rows, offlineExists);
        List<Group> sortedGroups = buildSortedGroups(unitsByGsm);

        List<ExcelRow> excelRows = new ArrayList<>();
        for (Group group : sortedGroups) {
            // The text is built once from the first member after sorting, and every member of the
            // group reuses it.
            String text = buildUnitInstructionText(group.getMembers().get(0));
            for (InstructionUnit member : group.getMembers()) {
                StringBuilder line = new StringBuilder(text);
                // travelClause is part of GroupKey equality, so every member of a group gives the
                // same answer here.
                if (member.isHasTravel() && member.isHasVoiceTariff()) {
                    line.append(TRAVEL_CLAUSE);
                }
                excelRows.add(new ExcelRow(member.getGsmNo(), line.toString()));
            }
        }
        return excelRows;
    }

    private static Map<String, List<InstructionUnit>> pairUnits(List<JobOrderInstructionRow> rows,
            boolean offlineExists) {
        // The LinkedHashMap factory keeps GSMs in first-appearance order and rows in input order.
        // groupingBy throws NullPointerException if any row has a null gsmNo.
        Map<String, List<JobOrderInstructionRow>> byGsm = rows.stream()
                .collect(Collectors.groupingBy(JobOrderInstructionRow::getGsmNo, LinkedHashMap::new,
                        Collectors.toList()));

        Map<String, List<InstructionUnit>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<JobOrderInstructionRow>> entry : byGsm.entrySet()) {
            String gsm = entry.getKey();
            List<JobOrderInstructionRow> gsmRows = entry.getValue();
            // Both flags are OR-ed over all rows of the GSM, so every unit built for that GSM
            // carries the same pair of flags.
            boolean travel = gsmRows.stream().anyMatch(JobOrderInstructionRow::isHasTravel);
            boolean voiceTariff = gsmRows.stream().anyMatch(JobOrderInstructionRow::isHasVoiceTariff);
            List<JobOrderInstructionRow> cancels = new ArrayList<>();
            List<JobOrderInstructionRow> setups = new ArrayList<>();
            List<JobOrderInstructionRow> activateDeactivates = new ArrayList<>();
            for (JobOrderInstructionRow row : gsmRows) {
                String op = row.getOperationCode();
                if (OP_CANCEL_ONLINE.equalsIgnoreCase(op) || OP_CANCEL_OFFLINE.equalsIgnoreCase(op)) {
                    cancels.add(row);
                } else if (OP_SET_ONLINE.equalsIgnoreCase(op) || OP_SET_OFFLINE.equalsIgnoreCase(op)) {
                    setups.add(row);
                } else if (OP_ACTIVATE.equalsIgnoreCase(op) || OP_DEACTIVATE.equalsIgnoreCase(op)) {
                    activateDeactivates.add(row);
                }
            }

            List<InstructionUnit> units = new ArrayList<>();
            // A working copy lets pairing consume cancels, so each cancel joins at most one setup.
            // With cancel A (type 1, tariff 10) and setups S1 (type 1, tariff 20) and S2 (type 1,
            // tariff 30), S1 takes A and S2 becomes setup-only.
            List<JobOrderInstructionRow> unpairedCancels = new ArrayList<>(cancels);
            // Setups are matched in row order, so an earlier setup gets first pick of the cancels.
            for (JobOrderInstructionRow setup : setups) {
                JobOrderInstructionRow paired = findMatchingCancel(unpairedCancels, setup);
                if (Objects.nonNull(paired)) {
                    unpairedCancels.remove(paired);
                    units.add(InstructionUnit.combined(gsm, paired, setup, travel, voiceTariff, offlineExists));
                } else {
                    units.add(InstructionUnit.setupOnly(gsm, setup, travel, voiceTariff, offlineExists));
                }
            }
            // Units for a GSM come in this order: combined or setup-only units in setup order,
            // then leftover cancels, then activate/deactivate units.
            for (JobOrderInstructionRow cancel : unpairedCancels) {
                units.add(InstructionUnit.cancelOnly(gsm, cancel, travel, voiceTariff, offlineExists));
            }
            for (JobOrderInstructionRow ad : activateDeactivates) {
                // No offlineExists here; the text is the row's own activateDeactivateText.
                units.add(InstructionUnit.activateDeactivate(gsm, ad, travel, voiceTariff));
            }
            result.put(gsm, units);
        }
        return result;
    }

    // Aynı paket tipinde fakat farklı tarifeye ait ilk iptal satırını döndürür.
    private static JobOrderInstructionRow findMatchingCancel(List<JobOrderInstructionRow> cancels,
            JobOrderInstructionRow setup) {
        // A cancel with a null package type never matches. Equal tariff ids, including both null,
        // are excluded, so a cancel and a setup of the same tariff are never paired. The first hit
        // in list order wins, and null means no match.
        for (JobOrderInstructionRow cancel : cancels) {
            if (Objects.nonNull(cancel.getPackageType())
                    && Objects.equals(cancel.getPackageType(), setup.getPackageType())
                    && !Objects.equals(cancel.getTariffId(), setup.getTariffId())) {
                return cancel;
            }
        }
        return null;
    }

    private static String renderSingleGsmMode(Map<String, List<InstructionUnit>> unitsByGsm) {
        if (unitsByGsm.isEmpty()) {
            return "";
        }
        // The first entry is the GSM that appeared first in the input rows.
        Map.Entry<String, List<InstructionUnit>> entry = unitsByGsm.entrySet().iterator().next();
        String gsm = entry.getKey();
        List<InstructionUnit> units = entry.getValue();
        if (units.isEmpty()) {
            return "";
        }

        List<String> cancels = new ArrayList<>();
        List<String> setups = new ArrayList<>();
        // One activate/deactivate unit is enough to replace NUMARALI_HATTA after the GSM with a
        // single space, even when other units are cancels or setups.
        boolean isActivateDeactivate = false;
        for (InstructionUnit unit : units) {
            if (unit.isActivateDeactivate()) {
                isActivateDeactivate = true;
                if (Objects.nonNull(unit.getActivateDeactivateText())) {
                    // Activate/deactivate texts go into the setups list, so they come after all
                    // cancel texts.
                    setups.add(unit.getActivateDeactivateText());
                }
                continue;
            }
            if (Objects.nonNull(unit.getCancelText())) {
                cancels.add(unit.getCancelText());
            }
            if (Objects.nonNull(unit.getSetupText())) {
                setups.add(unit.getSetupText());
            }
        }

        // With cancels [c1] and setups [s1, s2], this gives "c1", "s1 ve s2", and with the
        // separator below the result is "c1 ve s1 ve s2".
        String cancelStr = String.join(VE, cancels);
        String setupStr = String.join(VE, setups);

        StringBuilder body = new StringBuilder();
        body.append(gsm);
        body.append(isActivateDeactivate ? " " : NUMARALI_HATTA);
        body.append(cancelStr);
        if (!cancelStr.isEmpty() && !setupStr.isEmpty()) {
            body.append(VE);
        }
        body.append(setupStr);
        // Checking only the first unit is enough, because pairUnits gave every unit of this GSM
        // the same flags.
        InstructionUnit head = units.get(0);
        if (head.isHasTravel() && head.isHasVoiceTariff()) {
            body.append(TRAVEL_CLAUSE);
        }
        body.append(RICA_EDERIM);
        return body.toString();
    }

    private static String renderGroupedMode(Map<String, List<InstructionUnit>> unitsByGsm) {
        List<Group> sortedGroups = buildSortedGroups(unitsByGsm);

        StringBuilder body = new StringBuilder();
        // Each later group is preceded by an extra newline, leaving a blank line between groups;
        // stripTrailing removes the newline after the last group.
        body.append(OPENING_SENTENCE).append('\n').append('\n');
        boolean firstGroup = true;
        for (Group group : sortedGroups) {
            if (!firstGroup) {
                body.append('\n');
            }
            firstGroup = false;

            List<InstructionUnit> members = group.getMembers();
            // A one-member group is written inline as "gsm text". A larger group is written as a
            // header line followed by one GSM per line.
            if (members.size() == 1) {
                InstructionUnit unit = members.get(0);
                body.append(unit.getGsmNo()).append(' ').append(buildUnitInstructionText(unit));
                if (unit.isHasTravel() && unit.isHasVoiceTariff()) {
                    body.append(TRAVEL_CLAUSE);
                }
                body.append('\n');
            } else {
                body.append(buildGroupHeader(members.get(0)));
                if (group.getKey().isTravelClause()) {
                    body.append(TRAVEL_CLAUSE);
                }
                body.append('\n');
                for (InstructionUnit member : members) {
                    body.append(member.getGsmNo()).append('\n');
                }
            }
        }
        return body.toString().stripTrailing();
    }

    private static List<Group> buildSortedGroups(Map<String, List<InstructionUnit>> unitsByGsm) {
        // Units are flattened in GSM order, then in each GSM's unit order, and this order fixes
        // first insertion into the map below.
        List<InstructionUnit> all = new ArrayList<>();
        for (List<InstructionUnit> v : unitsByGsm.values()) {
            all.addAll(v);
        }
        Map<GroupKey, List<InstructionUnit>> grouped = new LinkedHashMap<>();
        for (InstructionUnit unit : all) {
            // Equality ignores package type and fee, so computeIfAbsent keeps the key of the first
            // unit inserted, and that key's type and fee drive group sorting.
            grouped.computeIfAbsent(unit.groupKey(), k -> new ArrayList<>()).add(unit);
        }
        List<Group> groups = new ArrayList<>();
        for (Map.Entry<GroupKey, List<InstructionUnit>> entry : grouped.entrySet()) {
            List<InstructionUnit> members = entry.getValue();
            // List.sort is stable. Members are ordered by numeric GSM value, and GSMs that are
            // empty or unparsable come last in their original relative order.
            members.sort(Comparator
                    .comparing((InstructionUnit u) -> isTravelAndVoice(u) ? 0 : 1)
                    .thenComparing(u -> safeGsmNumeric(u.getGsmNo())));
            groups.add(new Group(entry.getKey(), members));
        }
        // Groups with travel and voice come first, then ascending setup package type, then
        // ascending fee, with nulls last for both. Next come groups with no cancel tariff, then
        // the group whose first member has the smallest GSM. Two groups of type 2 with fees 10.0
        // and 5.0 order the 5.0 group first.
        groups.sort(Comparator
                .comparing((Group g) -> groupHasTravelAndVoice(g) ? 0 : 1)
                .thenComparing(g -> nullToMaxInt(g.getKey().getSetupPackageType()))
                .thenComparing(g -> nullToMaxDouble(g.getKey().getSetupFee()))
                .thenComparing(g -> g.getKey().getCancelTariffId() == null ? 0 : 1)
                .thenComparing(g -> safeGsmNumeric(g.getMembers().get(0).getGsmNo())));
        return groups;
    }

    private static boolean isTravelAndVoice(InstructionUnit unit) {
        return unit.isHasTravel() && unit.isHasVoiceTariff();
    }

    private static boolean groupHasTravelAndVoice(Group group) {
        // Members of a group share travelClause, so this matches the flag of any single member.
        return group.getMembers().stream().anyMatch(JobOrderInstructionGrouper::isTravelAndVoice);
    }

    private static String buildUnitInstructionText(InstructionUnit unit) {
        // An activate/deactivate unit with null text gives "", and single-member groups and
        // spreadsheet rows then carry only the GSM and any travel clause.
        if (unit.isActivateDeactivate()) {
            return Objects.isNull(unit.getActivateDeactivateText()) ? "" : unit.getActivateDeactivateText();
        }
        StringBuilder text = new StringBuilder();
        // Cancel text comes first and VE is added only when both parts exist, so a cancel-only or
        // setup-only unit has no dangling separator.
        if (Objects.nonNull(unit.getCancelText())) {
            text.append(unit.getCancelText());
        }
        if (Objects.nonNull(unit.getCancelText()) && Objects.nonNull(unit.getSetupText())) {
            text.append(VE);
        }
        if (Objects.nonNull(unit.getSetupText())) {
            text.append(unit.getSetupText());
        }
        return text.toString();
    }

    private static String buildGroupHeader(InstructionUnit unit) {
        // The header always starts with a prefix, so a group whose first member has no text still
        // gets one.
        if (unit.isActivateDeactivate()) {
            return GROUP_PREFIX_SETUP_ONLY
                    + (Objects.isNull(unit.getActivateDeactivateText()) ? "" : unit.getActivateDeactivateText());
        }
        // Only a unit holding both texts gets the combined prefix. A cancel-only unit falls
        // through to the setup-only prefix at the end.
        if (Objects.nonNull(unit.getCancelText()) && Objects.nonNull(unit.getSetupText())) {
            return GROUP_PREFIX_COMBINED + unit.getCancelText() + VE + unit.getSetupText();
        }
        if (Objects.nonNull(unit.getSetupText())) {
            return GROUP_PREFIX_SETUP_ONLY + unit.getSetupText();
        }
        return GROUP_PREFIX_SETUP_ONLY + (Objects.isNull(unit.getCancelText()) ? "" : unit.getCancelText());
    }

    private static String buildCancelText(JobOrderInstructionRow row, boolean offlineExists) {
        String prefix = offlineExists ? OFFLINE_PREFIX : ONLINE_PREFIX;
        StringBuilder text = new StringBuilder();
        // A null tariff name leaves just the prefix followed by CANCEL_SUFFIX.
        text.append(prefix)
                .append(row.getTariffName() == null ? "" : row.getTariffName())
                .append(CANCEL_SUFFIX);
        // The extra instruction is appended only to cancel text, joined with VE, and
        // buildSetupText never includes it.
        if (Objects.nonNull(row.getAdditionalInstruction())) {
            text.append(VE).append(row.getAdditionalInstruction());
        }
        return text.toString();
    }

    private static String buildSetupText(JobOrderInstructionRow row, boolean offlineExists) {
        String prefix = offlineExists ? OFFLINE_PREFIX : ONLINE_PREFIX;
        return prefix + (row.getTariffName() == null ? "" : row.getTariffName()) + SETUP_SUFFIX;
    }

    private static int nullToMaxInt(Integer value) {
        // Mapping null to the maximum value makes missing package types and fees sort after every
        // real value.
        return Objects.isNull(value) ? Integer.MAX_VALUE : value.intValue();
    }

    private static double nullToMaxDouble(Double value) {
        return Objects.isNull(value) ? Double.MAX_VALUE : value.doubleValue();
    }

    /**
     * Numeric parsing makes "9" sort before "12", unlike plain string order. Long.parseLong also
     * accepts a leading sign, and values outside the long range throw and therefore sort last.
     */
    private static long safeGsmNumeric(String gsm) {
        if (Objects.isNull(gsm) || gsm.isEmpty()) {
            return Long.MAX_VALUE;
        }
        try {
            return Long.parseLong(gsm);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    // --- Internal types --------------------------------------------------------

    @Getter
    private static final class InstructionUnit {
        /**
         * One rendered action for a GSM. Which text fields are null tells whether the unit is
         * combined, setup-only, cancel-only or activate/deactivate.
         */
        private final String gsmNo;
        private final String cancelText;
        private final String setupText;
        /**
         * Null for setup-only and activate/deactivate units, which is what the cancel-tariff
         * criterion in group sorting tests.
         */
        private final Integer cancelTariffId;
        /**
         * Activate/deactivate units also store their row's tariff here, so otherwise equal
         * activate units with different tariffs form separate groups.
         */
        private final Integer setupTariffId;
        private final Integer setupPackageType;
        /**
         * Only units with a setup fill setupPackageType and setupFee; cancel-only and
         * activate/deactivate units leave both null, so they sort after groups with values.
         */
        private final Double setupFee;
        private final boolean hasTravel;
        private final boolean hasVoiceTariff;
        private final boolean activateDeactivate;
        private final String activateDeactivateText;

        boolean isActivateDeactivate() {
            return activateDeactivate;
        }

        static InstructionUnit combined(String gsm, JobOrderInstructionRow cancel,
                JobOrderInstructionRow setup, boolean travel, boolean voice, boolean offlineExists) {
            return new InstructionUnit(gsm,
                    buildCancelText(cancel, offlineExists),
                    buildSetupText(setup, offlineExists),
                    cancel.getTariffId(), setup.getTariffId(),
                    setup.getPackageType(), setup.getFee(),
                    travel, voice, false, null);
        }

        static InstructionUnit setupOnly(String gsm, JobOrderInstructionRow setup,
                boolean travel, boolean voice, boolean offlineExists) {
            return new InstructionUnit(gsm,
                    null,
                    buildSetupText(setup, offlineExists),
                    null, setup.getTariffId(),
                    setup.getPackageType(), setup.getFee(),
                    travel, voice, false, null);
        }

        static InstructionUnit cancelOnly(String gsm, JobOrderInstructionRow cancel,
                boolean travel, boolean voice, boolean offlineExists) {
            return new InstructionUnit(gsm,
                    buildCancelText(cancel, offlineExists), null,
                    cancel.getTariffId(), null, null, null,
                    travel, voice, false, null);
        }

        static InstructionUnit activateDeactivate(String gsm, JobOrderInstructionRow row,
                boolean travel, boolean voice) {
            return new InstructionUnit(gsm, null, null, null, row.getTariffId(),
                    null, null, travel, voice, true, row.getActivateDeactivateText());
        }

        /**
         * travelClause folds both flags into one value; package type and fee go along for sorting
         * only.
         */
        GroupKey groupKey() {
            return new GroupKey(cancelTariffId, setupTariffId, activateDeactivate,
                    activateDeactivateText, hasTravel && hasVoiceTariff,
                    setupPackageType, setupFee);
        }

        private InstructionUnit(final String gsmNo, final String cancelText, final String setupText,
                final Integer cancelTariffId, final Integer setupTariffId,
                final Integer setupPackageType, final Double setupFee,
                final boolean hasTravel, final boolean hasVoiceTariff,
                final boolean activateDeactivate, final String activateDeactivateText) {
            this.gsmNo = gsmNo;
            this.cancelText = cancelText;
            this.setupText = setupText;
            this.cancelTariffId = cancelTariffId;
            this.setupTariffId = setupTariffId;
            this.setupPackageType = setupPackageType;
            this.setupFee = setupFee;
            this.hasTravel = hasTravel;
            this.hasVoiceTariff = hasVoiceTariff;
            this.activateDeactivate = activateDeactivate;
            this.activateDeactivateText = activateDeactivateText;
        }
    }

    // Eşitlik setupPackageType ve setupFee alanlarını içermez; bunlar yalnızca
    // grupların sıralanmasında kullanılır.
    @Getter
    @EqualsAndHashCode(of = { "cancelTariffId", "setupTariffId", "activateDeactivate",
            "activateDeactivateText", "travelClause" })
    @FieldDefaults(level = AccessLevel.PRIVATE)
    private static final class GroupKey {
        final Integer cancelTariffId;
        final Integer setupTariffId;
        final boolean activateDeactivate;
        final String activateDeactivateText;
        final boolean travelClause;
        final Integer setupPackageType;
        final Double setupFee;

        private GroupKey(final Integer cancelTariffId, final Integer setupTariffId,
                final boolean activateDeactivate, final String activateDeactivateText,
                final boolean travelClause, final Integer setupPackageType, final Double setupFee) {
            this.cancelTariffId = cancelTariffId;
            this.setupTariffId = setupTariffId;
            this.activateDeactivate = activateDeactivate;
            this.activateDeactivateText = activateDeactivateText;
            this.travelClause = travelClause;
            this.setupPackageType = setupPackageType;
            this.setupFee = setupFee;
        }
    }

    @Getter
    @FieldDefaults(level = AccessLevel.PRIVATE)
    private static final class Group {
        /**
         * The members list is the same list that buildSortedGroups sorted and passed in.
         */
        final GroupKey key;
        final List<InstructionUnit> members;

        private Group(final GroupKey key, final List<InstructionUnit> members) {
            this.key = key;
            this.members = members;
        }
    }

    /** Excel çıktısı için gsmNo + talimat metni satırı. */
    public static final class ExcelRow {
        /**
         * Both values are set once in the constructor and only read afterwards.
         */
        private final String gsmNo;
        private final String instructionText;

        public String getGsmNo() {
            return gsmNo;
        }

        public String getInstructionText() {
            return instructionText;
        }

        public ExcelRow(final String gsmNo, final String instructionText) {
            this.gsmNo = gsmNo;
            this.instructionText = instructionText;
        }
    }
}

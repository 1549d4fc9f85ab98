/*
 * Checks a password string against Passay rules as a Bean Validation validator for the
 * ValidPassword annotation. initialize chooses the base rule list once, from the configured
 * protection level. Each isValid call copies that list, may add a rule rejecting the current
 * user's name, validates, and reports all failures as one joined message. The user read from
 * ContextManager decides both the message locale and whether the name rule applies. initialize
 * must run before isValid, because the rule list and the name flag are only set there.
 */
package com.evberex.communicationsuite.utilities.constraint;

import com.evberex.communicationsuite.aspect.interfaces.ValidPassword;
import com.evberex.communicationsuite.enums.EnglishTurkishCharacterData;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PasswordUtil;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.passay.CharacterRule;
import org.passay.DictionarySubstringRule;
import org.passay.EnglishSequenceData;
import org.passay.IllegalSequenceRule;
import org.passay.LengthRule;
import org.passay.MessageResolver;
import org.passay.PasswordData;
import org.passay.PasswordValidator;
import org.passay.ResourceBundleMessageResolver;
import org.passay.Rule;
import org.passay.RuleResult;
import org.passay.WhitespaceRule;
import org.passay.dictionary.ArrayWordList;
import org.passay.dictionary.WordListDictionary;
import org.springframework.stereotype.Component;

@Component
public class PasswordConstraintValidator implements ConstraintValidator<ValidPassword, String>, LoggerSupport {
    /**
     * Base rules built by initialize; isValid only reads this list and works on a copy.
     */
    private List<Rule> rules;
    private  PasswordUtil passwordUtil;
    private boolean userNameRule;
    @Override
    public void initialize(final ValidPassword constraintAnnotation) {
        rules = new ArrayList<>();
        userNameRule = false;
        String level = passwordUtil.getPasswordProtectionLevel();
        switch (level.toUpperCase(Locale.ENGLISH)) {
            case "BASIC":
                rules.add(new LengthRule(6, 30));
                rules.add(new WhitespaceRule());
                break;
            case "MEDIUM":
                rules.add(new LengthRule(10, 30));
                rules.add(new CharacterRule(EnglishTurkishCharacterData.ALPHABETICAL, 1));
                rules.add(new CharacterRule(EnglishTurkishCharacterData.DIGIT, 1));
                // A run of 4 or more consecutive characters is rejected, e.g. abcd, 1234 or qwer;
                // false means a sequence does not wrap from the end of its series back to the
                // start.
                rules.add(new IllegalSequenceRule(EnglishSequenceData.Alphabetical, 4, false));
                rules.add(new IllegalSequenceRule(EnglishSequenceData.Numerical, 4, false));
                rules.add(new IllegalSequenceRule(EnglishSequenceData.USQwerty, 4, false));
                rules.add(new WhitespaceRule());
                break;
            // Any level other than BASIC or MEDIUM, including an unknown value, falls through to
            // the strictest set of 16 to 30 characters.
            default:
                rules.add(new LengthRule(16, 30));
                rules.add(new CharacterRule(EnglishTurkishCharacterData.LOWER_CASE, 1));
                rules.add(new CharacterRule(EnglishTurkishCharacterData.UPPER_CASE, 1));
                rules.add(new CharacterRule(EnglishTurkishCharacterData.DIGIT, 1));
                rules.add(new CharacterRule(EnglishTurkishCharacterData.SPECIAL, 1));
                rules.add(new IllegalSequenceRule(EnglishSequenceData.Alphabetical, 4, false));
                rules.add(new IllegalSequenceRule(EnglishSequenceData.Numerical, 4, false));
                rules.add(new IllegalSequenceRule(EnglishSequenceData.USQwerty, 4, false));
                // Passwords that contain the current user's name as a substring are rejected in
                // isValid, for the user present at that call.
                userNameRule = true;
                rules.add(new WhitespaceRule());
                break;
        }
    }

    @Override
    public boolean isValid(final String password, final ConstraintValidatorContext context) {
        try {
            // Without a context user, a placeholder with locale tr is used, and only to pick the
            // message bundle.
            User user = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getUser()) ? ContextManager.get().getUser() : User.builder().locale("tr").build();
            // A null password passes, which leaves null checks to other constraints.
            if (password == null) {
                LoggerSupport.getLogger("PasswordConstraintValidator").warn("Password is null, validation skipped");
                return true;
            }
            ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
            MessageResolver resolver = new ResourceBundleMessageResolver(bundle);

            // Copying keeps the per-user name rule out of the shared base list, so it never piles
            // up across calls.
            List<Rule> activeRules = new ArrayList<>(rules);
            if (userNameRule && Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getUser())) {
                WordListDictionary wordListDictionary = new WordListDictionary(new ArrayWordList(new String[]{ContextManager.get().getUser().getUserName()}));
                // Inserting at size minus 1 places the name rule before the last rule, which in
                // the strict set is the whitespace rule. With 9 base rules, the name rule goes to
                // index 8 and whitespace shifts to 9.
                activeRules.add(activeRules.size() - 1, new DictionarySubstringRule(wordListDictionary));
            }
            PasswordValidator validator = new PasswordValidator(resolver, activeRules);
            RuleResult result = validator.validate(new PasswordData(password));

            if (result.isValid()) {
                return true;
            } else {
                // All failure messages, resolved from the user's bundle, become one
                // comma-separated template. The annotation's default message is disabled so only
                // this text is reported.
                List<String> messages = validator.getMessages(result);
                String messageTemplate = String.join(", ", messages);
                context.buildConstraintViolationWithTemplate(messageTemplate)
                        .addConstraintViolation()
                        .disableDefaultConstraintViolation();
                return false;
            }
        }finally {
        }
    }

    /**
     * initialize replaces the list given here with a new one, so these rules only stand until
     * initialize runs.
     */
    public PasswordConstraintValidator(final List<Rule> rules, final PasswordUtil passwordUtil) {
        this.rules = rules;
        this.passwordUtil = passwordUtil;
    }
}

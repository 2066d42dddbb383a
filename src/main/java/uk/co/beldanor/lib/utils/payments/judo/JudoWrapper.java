/*
 * Configures the Judo payment library from string resources through init. getJudoOptions builds
 * the options that pair the Judo id with a consumer reference taken from the stored settings UUID.
 * Both methods read the given Context's resources, and init also reads the app-wide instance for
 * the Amex flag.
 */
package uk.co.beldanor.lib.utils.payments.judo;

import android.content.Context;

import com.judopay.Judo;
import com.judopay.JudoOptions;
import com.judopay.model.Consumer;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.Analytics;

public final class JudoWrapper {

    private JudoWrapper() {

        throw new AssertionError("Initializing utility class.");
    }


    public static void init(Context context) {

        Judo.setup(context.getString(R.string.judo_token), context.getString(R.string.judo_secret), 0);
        Judo.setAmexEnabled(true);

        // Boolean.valueOf gives true only for "true" in any letter case, so any other value turns
        // Amex back off after the call above switched it on.
        Boolean allowAmex = Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_allow_amex));

        if (!allowAmex) {

            Judo.setAmexEnabled(false);
        }

        Judo.setAvsEnabled(true);

        Analytics.logEvent("STARTED_ADDING_CARD");
    }

    public static JudoOptions getJudoOptions(Context context) {

        JudoOptions options = new JudoOptions.Builder().setJudoId(context.getString(R.string.judo_id))
                                                       .setConsumerRef(new Consumer(AmberApp.getSettings()
                                                                                            .obtainUuid())
                                                                               .getYourConsumerReference())
                                                       .build();

        return options;
    }
}

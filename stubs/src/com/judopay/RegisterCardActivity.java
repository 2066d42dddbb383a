// Stand-in for the Judopay Android SDK's card registration screen com.judopay.RegisterCardActivity
// (not served by any registry). Started with startActivityForResult and the Judo.JUDO_OPTIONS
// extra, it answers at once: Judo.RESULT_DECLINED with a declined receipt, unless test code has set
// Judo.testAcceptedCardNumber. Then that card is registered (an Amex only while Amex is enabled):
// Judo.RESULT_SUCCESS with a receipt whose consumer token comes from the judo id and consumer
// reference, and whose card token also from the card number. Without options: Judo.RESULT_ERROR.
package com.judopay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.judopay.model.CardToken;
import com.judopay.model.Consumer;
import com.judopay.model.Receipt;

import java.nio.charset.Charset;
import java.util.UUID;

public class RegisterCardActivity extends Activity {

    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_VISA = 1;
    private static final int TYPE_MASTERCARD = 2;
    private static final int TYPE_AMEX = 8;
    private static final int TYPE_MAESTRO = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JudoOptions options = getIntent().getParcelableExtra(Judo.JUDO_OPTIONS);
        if (options == null) {
            setResult(Judo.RESULT_ERROR);
            finish();
            return;
        }
        String number = Judo.testAcceptedCardNumber;
        int type = number == null ? TYPE_UNKNOWN : networkOf(number);
        Receipt receipt;
        if (number == null || (type == TYPE_AMEX && !Judo.isAmexEnabled())) {
            receipt = new Receipt(new Consumer(options.getConsumerRef()), null);
            setResult(Judo.RESULT_DECLINED, new Intent().putExtra(Judo.JUDO_RECEIPT, receipt));
        } else {
            Consumer consumer = new Consumer(token(options.getJudoId() + ":" + options.getConsumerRef()),
                    options.getConsumerRef());
            CardToken card = new CardToken(token(consumer.getConsumerToken() + ":" + number),
                    number.substring(number.length() - 4), Judo.testAcceptedCardExpiry, type);
            receipt = new Receipt(consumer, card);
            setResult(Judo.RESULT_SUCCESS, new Intent().putExtra(Judo.JUDO_RECEIPT, receipt));
        }
        finish();
    }

    private static String token(String source) {
        return UUID.nameUUIDFromBytes(source.getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
    }

    private static int networkOf(String number) {
        if (number.startsWith("34") || number.startsWith("37")) {
            return TYPE_AMEX;
        }
        if (number.startsWith("4")) {
            return TYPE_VISA;
        }
        if (number.matches("5[1-5].*|2[2-7].*")) {
            return TYPE_MASTERCARD;
        }
        if (number.matches("5[06-8].*|6.*")) {
            return TYPE_MAESTRO;
        }
        return TYPE_UNKNOWN;
    }
}

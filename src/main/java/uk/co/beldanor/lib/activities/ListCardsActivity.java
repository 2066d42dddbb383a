package uk.co.beldanor.lib.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.judopay.Judo;
import com.judopay.RegisterCardActivity;
import com.judopay.model.CardToken;
import com.judopay.model.Receipt;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.payments.judo.JudoWrapper;

/**
 * The stored payment cards. The add icon in the action bar registers a card through Judo and the
 * server; tapping a card offers to delete it. With "payment" set the adding starts at once, and
 * with "fromBooking" set the screen returns to the booking once a card is added.
 */
public class ListCardsActivity extends AmberListActivity {

    private Cursor mCursor;
    private ProgressDialog pd;
    private boolean fromBooking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_list_cards);
        bootstrapDrawer().setTitleAddCard(R.string.lb_my_cards);
        findViewById(R.id.imgDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_register_progress));
        fromBooking = getIntent().getBooleanExtra("fromBooking", false);

        mCursor = AmberDataHelper.getCards();
        startManagingCursor(mCursor);
        getListView().setAdapter(new CardsAdapter(this, mCursor));
        getListView().setEmptyView(findViewById(R.id.txt_no_cards));

        if (savedInstanceState == null && getIntent().getBooleanExtra("payment", false)) {
            addCard();
        }
    }

    private void addCard() {
        JudoWrapper.init(this);
        Intent intent = new Intent(this, RegisterCardActivity.class);
        intent.putExtra(Judo.JUDO_OPTIONS, JudoWrapper.getJudoOptions(this));
        startActivityForResult(intent, Judo.REGISTER_CARD_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != Judo.REGISTER_CARD_REQUEST) {
            return;
        }
        Receipt receipt = data == null ? null : (Receipt) data.getParcelableExtra(Judo.JUDO_RECEIPT);
        if (resultCode == Judo.RESULT_SUCCESS && receipt != null && receipt.getCardDetails() != null) {
            CardToken details = receipt.getCardDetails();
            Card card = new Card();
            card.cardToken = details.getToken();
            card.cardLastfour = details.getLastFour();
            card.endDate = details.getEndDate();
            card.cardType = details.getType();
            card.cardName = getString(R.string.lb_card_ending, details.getLastFour());
            card.email = AmberApp.getSettings().getEmail();
            new RegisterCardTask(card, receipt.getConsumer().getConsumerToken()).execute();
        } else if (resultCode == Judo.RESULT_CANCELED) {
            Analytics.logEvent(Analytics.ABORTED_ADDING_CARD);
        } else {
            onCardNotAdded();
        }
    }

    private void onCardNotAdded() {
        Analytics.logEvent(Analytics.REGISTRATION_CARD_FAILED);
        Toast.makeText(this, R.string.msg_card_not_added, Toast.LENGTH_LONG).show();
    }

    private void onCardAdded() {
        Analytics.logEvent(Analytics.CARD_ADDED_SUCCESSFULLY);
        Toast.makeText(this, R.string.msg_card_added, Toast.LENGTH_SHORT).show();
        if (fromBooking) {
            finish();
        } else {
            mCursor.requery();
        }
    }

    @Override
    public void onBackPressed() {
        backOrHome();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, final long id) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.lb_delete_card)
                .setMessage(R.string.msg_delete_card)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Card card = AmberDataHelper.getCardFromDataBase(id);
                        if (card != null) {
                            new DeleteCardTask(card).execute();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private static JSONObject post(String path, java.util.HashMap<String, String> params) {
        try {
            JSONObject json = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, path, params);
            return APIURL.isResponseSuccessful(json) ? json : null;
        } catch (IOException | HttpFailException | JSONException e) {
            return null;
        }
    }

    /**
     * Registers the card with the server, asks for its service charge and stores it.
     */
    class RegisterCardTask extends AsyncTask<Void, Void, Boolean> {
        private final Card mCard;
        private final String mConsumerToken;

        RegisterCardTask(Card card, String consumerToken) {
            mCard = card;
            mConsumerToken = consumerToken;
        }

        @Override
        protected void onPreExecute() {
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject registered = post(APIURL.REGISTER_CARD, mCard.preparePostParams(mConsumerToken));
            if (registered == null) {
                return false;
            }
            mCard.cardId = registered.optString(APIURL.Params.KEY_CARD_ID);
            JSONObject info = post(APIURL.CARD_INFO, mCard.prepareDetailsParams());
            if (info != null) {
                mCard.serviceCharge = info.optString(APIURL.JsonResponse.Card.KEY_SERVICE_CHARGE);
                mCard.serviceChargeType = info.optString(APIURL.JsonResponse.Card.KEY_SERVICE_CHARGE_TYPE);
            }
            AmberDataHelper.insertNewCard(mCard);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean added) {
            pd.dismiss();
            if (added) {
                onCardAdded();
            } else {
                onCardNotAdded();
            }
        }
    }

    class DeleteCardTask extends AsyncTask<Void, Void, Boolean> {
        private final Card mCard;

        DeleteCardTask(Card card) {
            mCard = card;
        }

        @Override
        protected void onPreExecute() {
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (post(APIURL.DELETE_CARD, mCard.prepareDeleteParams()) == null) {
                return false;
            }
            mCard.delete();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            pd.dismiss();
            if (deleted) {
                mCursor.requery();
            } else {
                Toast.makeText(ListCardsActivity.this, R.string.msg_card_not_deleted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static class CardsAdapter extends CursorAdapter {

        CardsAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.item_card, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Card card = new Card();
            card.cardType = cursor.getInt(cursor.getColumnIndex("cardType"));
            ((ImageView) view.findViewById(R.id.img_card_type)).setImageResource(card.getType());
            ((TextView) view.findViewById(R.id.txt_card_name)).setText(
                    cursor.getString(cursor.getColumnIndex("cardName")));
            ((TextView) view.findViewById(R.id.txt_card_expiry)).setText(
                    cursor.getString(cursor.getColumnIndex("endDate")));
        }
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {
    }
}

/*
 * Runs the promo-codes screen: it lists validated promo codes, lets the user type a new code in a
 * dialog, and offers a share action once a referral code arrives. onCreate wires the views, then
 * bindView builds a PromoPresenter from a network-backed service and a Realm-backed repository and
 * binds this activity to it. The activity exposes user input as observables (loadPromoCodes,
 * validateClicked) and exposes results as functions that take an observable and return a
 * Subscription, each ending in a setState call on the main thread. mPromoList is shared by those
 * result handlers and the adapter. The Realm instance and the subscriptions are opened in bindView
 * and released in onDestroy.
 */
package uk.co.beldanor.lib.activities.promos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.realm.Realm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.promos.api.PromotionAPI;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.ui.RxUi;
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.view.DividerItemDecoration;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;
import uk.co.beldanor.lib.widget.OverlayErrorLayout;

public class PromoActivity extends AmberActivity implements PromoView {

    /**
     * Limits setState's argument to the seven constants below for static checks only; with SOURCE
     * retention nothing remains at runtime, so setState's default branch is the runtime guard.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_HAS_CONTENT, STATE_PROGRESS, STATE_ERROR, STATE_NO_ITEMS, STATE_INVALID_VOUCHER,
            STATE_REFERRAL_RECIEVED, STATE_PROMO_VALIDATED})
    @interface PromoCodeLayoutStates {
    }

    private static final int STATE_HAS_CONTENT = 0;
    private static final int STATE_PROGRESS = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_NO_ITEMS = 3;
    private static final int STATE_INVALID_VOUCHER = 4;
    private static final int STATE_REFERRAL_RECIEVED = 5;
    private static final int STATE_PROMO_VALIDATED = 6;

    /**
     * Pixel size, not dp, that the invite menu icon's bitmap is scaled to in onCreateOptionsMenu.
     */
    private static final int DST_WIDTH = 48;
    private static final int DST_HEIGHT = 48;
    /**
     * Receives the view model of a list row when that row's promo layout is tapped; the adapter
     * pushes into it.
     */
    private final PublishSubject<PromoViewModel> mPromoSelectedSubject = PublishSubject.create();
    /**
     * Carries each non-empty code typed into the promo dialog when OK is pressed; validateClicked
     * exposes it.
     */
    private final PublishSubject<String> mValidateClickedSubject = PublishSubject.create();
    /**
     * Each emission is a request to load promos; it fires once at the end of bindView and again on
     * every error-layout subtitle click.
     */
    private final PublishSubject<Void> mLoadLocalPromosSubject = PublishSubject.create();
    /**
     * Backing data for the adapter, which reads it by position; showValidPromoCode appends to it
     * and nothing shown removes from it.
     */
    private final List<PromoViewModel> mPromoList = new ArrayList<>();
    private PromoRecyclerViewAdapter mAdapter;
    private RecyclerView mRvPromos;
    /**
     * Stays null until showReferralCode delivers a value; shareInviteCode puts it into the invite
     * text.
     */
    private String mReferralCode;
    /**
     * Read each time the options menu is built; it becomes true only in the
     * STATE_REFERRAL_RECIEVED branch.
     */
    private boolean mShowShareButton;
    private Realm mRealm;
    private ProgressBar mProgressBar;
    private OverlayErrorLayout mErrorLayout;
    /**
     * Both this and mPromoCodeWrapper belong to the most recent dialog from promptForPromoCode;
     * setError dereferences the wrapper, so it must not run before a dialog has been opened.
     */
    private AlertDialog mAlertDialog;
    private TextInputLayout mPromoCodeWrapper;
    /**
     * Created in bindView and unsubscribed in onDestroy, so every subscription added here ends
     * with the activity.
     */
    private CompositeSubscription mSubscriptions;
    private FloatingActionButton mFab;


    public static void show(Context context) {
        context.startActivity(new Intent(context, PromoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promos);
        // initViews has to run first because the recycler, FAB and state methods use the fields it
        // fills; bindView comes last so the first load request goes out after the presenter is
        // bound and the views exist.
        initViews();
        setupRecyclerView();
        setupDrawer();
        setupFab();
        bindView();
    }

    private void initViews() {
        mRvPromos = (RecyclerView) findViewById(R.id.rvPromos);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mErrorLayout = (OverlayErrorLayout) findViewById(R.id.errorLayout);
        mFab = (FloatingActionButton) findViewById(R.id.fab);
    }


    private void setupFab() {
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptForPromoCode();
            }
        });
    }

    private void setupDrawer() {
        DrawerHelper drawerHelper = bootstrapDrawer();
        drawerHelper.setTitle(getString(R.string.activity_promo_codes));
    }

    private void bindView() {

        mSubscriptions = new CompositeSubscription();
        // This Realm instance is shared with the repository and closed in onDestroy; a second bind
        // would open another instance and overwrite this field.
        mRealm = Realm.getDefaultInstance();

        PromoPresenter presenter = new PromoPresenter(new PromotionServiceImpl(ICabbiServiceProvider
                .createService(PromotionAPI.class), Schedulers.io()), new PromotionRepositoryImpl(mRealm));

        // Gives the presenter this view plus the company id, device UUID and phone number from
        // settings; the returned Subscription is kept so onDestroy can cancel it.
        mSubscriptions.add(presenter.bind(this, AmberApp.getSettings().getTaxiCompanyId(), AmberApp
                .getSettings().obtainUuid(), AmberApp.getSettings().getPhoneNumber()));


        // Tapping the error layout's subtitle reissues the load request, serving as the retry
        // action.
        mSubscriptions.add(mErrorLayout.getSubtitleClicksObservable().subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mLoadLocalPromosSubject.onNext(null);
            }
        }));

        // A PublishSubject drops items that arrive before anyone subscribes, so this initial
        // request only reaches subscriptions made during presenter.bind above.
        mLoadLocalPromosSubject.onNext(null);
    }

    private void setupRecyclerView() {
        mAdapter = new PromoRecyclerViewAdapter();
        // Vertical list in normal order (not reversed).
        mRvPromos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRvPromos.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable
                (this, R.drawable.list_divider_mat), true, true));
        mRvPromos.setAdapter(mAdapter);
    }

    @Override
    public void checkPermissions() {

    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    @Override
    public Observable<Void> loadPromoCodes() {
        // asObservable hides the subject, so callers can subscribe but cannot push values.
        return mLoadLocalPromosSubject.asObservable();
    }

    @Override
    public Func1<Observable<FetchingError>, Subscription> validatePromotionsError() {
        // Each result handler follows this pattern: RxUi.ui pairs an action with the main-thread
        // scheduler, so the setState and view changes it makes run on the UI thread.
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError fetchingError) {
                setState(STATE_ERROR);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<PromoViewModel>, Subscription> showValidPromoCode() {
        return RxUi.ui(new Action1<PromoViewModel>() {
            @Override
            public void call(PromoViewModel viewModel) {
                // The state change hides the progress bar and dismisses the dialog; the promo is
                // then appended and notifyDataSetChanged rebinds every row, not just the new one.
                setState(STATE_PROMO_VALIDATED);
                mPromoList.add(viewModel);
                mAdapter.notifyDataSetChanged();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<String>, Subscription> showReferralCode() {
        return RxUi.ui(new Action1<String>() {
            @Override
            public void call(String referral) {
                // Sets the share-button flag and rebuilds the menu; the code is stored just after,
                // and shareInviteCode reads it only on a later tap.
                setState(STATE_REFERRAL_RECIEVED);
                mReferralCode = referral;
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<Promotion>, Subscription> showPromoNotValid() {
        return RxUi.ui(new Action1<Promotion>() {
            @Override
            public void call(Promotion promotion) {
                // The message appears inside the promo dialog's input field, not in the screen's
                // error layout.
                setError(getString(R.string.promotions_promo_invalid));
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<List<PromoViewModel>>, Subscription> showEmptyPromoCodes() {
        return RxUi.ui(new Action1<List<PromoViewModel>>() {
            @Override
            public void call(List<PromoViewModel> promoViewModels) {
                // The list itself is ignored here; only the empty-screen state is shown.
                setState(STATE_NO_ITEMS);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingStart>, Subscription> validateVoucherStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                // The progress bar is shown above the list, which stays visible.
                setState(STATE_PROGRESS);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingError>, Subscription> validateVoucherError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError fetchingError) {
                // This failure is shown in the dialog, whereas validatePromotionsError switches
                // the whole screen to the error state.
                setState(STATE_INVALID_VOUCHER);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<String> validateClicked() {
        return mValidateClickedSubject.asObservable();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.promotional_menu, menu);
        MenuItem item = menu.findItem(R.id.action_invite);

        // Hidden until a referral code has arrived, because before that mShowShareButton is false.
        item.setVisible(mShowShareButton);

        Drawable drawable = menu.findItem(R.id.action_invite).getIcon();
        // The icon must be a BitmapDrawable for this cast; it is scaled to 48x48 without
        // filtering, then wrapped so the white tint applies to a copy rather than the resource
        // drawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, DST_WIDTH, DST_HEIGHT, false);
        Drawable dr = new BitmapDrawable(getResources(), bitmapResized);
        Drawable newIcon = DrawableCompat.wrap(dr);
        DrawableCompat.setTint(newIcon, ContextCompat.getColor(this, R.color.white));
        item.setIcon(newIcon);
        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_invite) {
            shareInviteCode();
        }
        // Returns true for every item, not just invite, so this activity consumes all option
        // selections.
        return true;
    }

    public void shareInviteCode() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The store link is formatted with this app's package name; the invite text is formatted
        // with the user name, company name, link and referral code, in that order.
        final String appStoreLink = getString(R.string.app_store_link, getPackageName());
        String share = getString(R.string.invite_shared, AmberApp.getSettings().getUserName(),
                getString(R.string.company_name), appStoreLink, mReferralCode);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.free_trip));
        sendIntent.putExtra(Intent.EXTRA_TEXT, share);
        sendIntent.setType(getString(R.string.intent_text_plain));
        // A chooser lets the user pick the app that receives the plain-text share.
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_invite)));
    }

    /**
     * Builds and shows the code-entry dialog. OK is given a null listener at build time and a real
     * one after show(), since getButton returns null before show(); a listener set this way also
     * keeps the dialog open on a click, so it can show errors and stay up while validation runs.
     */
    void promptForPromoCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_promo));

        View viewInflated = LayoutInflater.from(this)
                .inflate(R.layout.dialog_promo_code, (ViewGroup) getWindow().getDecorView(), false);

        mPromoCodeWrapper = (TextInputLayout) viewInflated
                .findViewById(R.id.promo_code_wrapper);

        builder.setView(viewInflated);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        mAlertDialog = builder.create();
        mAlertDialog.show();
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText promotionCodeEditText = mPromoCodeWrapper.getEditText();
                // A missing or empty field shows an error in the dialog; any other text is emitted
                // as typed, spaces included.
                if (promotionCodeEditText == null || promotionCodeEditText.getText().toString().isEmpty()) {
                    setError(getString(R.string.enter_promo));
                } else {
                    mValidateClickedSubject.onNext(promotionCodeEditText.getText().toString());
                }
            }
        });
    }

    /**
     * Sets the message on both the wrapper and its EditText, so it shows under the field and as
     * the field's own error mark.
     */
    private void setError(String title) {
        mPromoCodeWrapper.setErrorEnabled(true);
        mPromoCodeWrapper.setError(title);
        if (mPromoCodeWrapper.getEditText() != null) {
            mPromoCodeWrapper.getEditText().setError(title);
        }
    }

    /**
     * Sets visibility for each screen state. The first four states switch among the list, progress
     * bar and error layout; the last three change only the dialog, the progress bar or the menu.
     * Any other value throws.
     */
    private void setState(@PromoCodeLayoutStates int state) {
        switch (state) {
            case STATE_HAS_CONTENT:
                mRvPromos.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                break;
            case STATE_PROGRESS:
                mRvPromos.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mErrorLayout.setVisibility(View.GONE);
                break;
            case STATE_ERROR:
                mRvPromos.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                // The generic error hides the title but does not change subtitle visibility, so
                // the subtitle retry can still show.
                mErrorLayout.setTitleVisible(false);
                mErrorLayout.setTitleMessage(R.string.oops_something_went_wrong);
                mErrorLayout.setErrorImage(R.drawable.ic_error_outline);
                break;
            case STATE_NO_ITEMS:
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mRvPromos.setVisibility(View.GONE);
                mErrorLayout.setTitleVisible(true);
                // The empty state hides the subtitle, which removes the retry tap while no promos
                // exist.
                mErrorLayout.setSubtitleVisible(false);
                mErrorLayout.setErrorImage(R.drawable.ic_promo_sticker);
                break;
            case STATE_INVALID_VOUCHER:
                // The list and error layout keep their current visibility; only the progress bar
                // hides and the dialog shows the error.
                setError(getString(R.string.invalid_promo_code));
                mProgressBar.setVisibility(View.GONE);
                break;
            case STATE_REFERRAL_RECIEVED:
                mShowShareButton = true;
                // invalidateOptionsMenu makes onCreateOptionsMenu run again, and that run now
                // shows the invite item.
                invalidateOptionsMenu();
                break;
            case STATE_PROMO_VALIDATED:
                mProgressBar.setVisibility(View.GONE);
                // A code can be validated without the dialog ever having been opened, so the null
                // check is needed.
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                break;
            default:
                throw new IllegalArgumentException("Illegal argument, use IntDef values.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Subscriptions are cancelled before Realm is closed, so no work started by a subscription
        // reaches a closed instance.
        SubscriptionUtils.unsubscribe(mSubscriptions);
        mRealm.close();
    }

    private class PromoRecyclerViewAdapter extends RecyclerView.Adapter<PromoRecyclerViewAdapter.PromoViewHolder> {

        @Override
        public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_promo, parent, false);
            return new PromoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PromoViewHolder holder, int position) {
            // The listener captures this row's model, so a tap emits the promo bound at that
            // moment even after the holder is recycled.
            final PromoViewModel promo = mPromoList.get(position);

            holder.mLayoutAvailablePromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPromoSelectedSubject.onNext(promo);
                }
            });

            holder.mTvDescription.setText(promo.getDescription());
            holder.mTvCode.setText(promo.getCode());

            if (promo.getExpiryDate() != null) {
                holder.mTvExpiryDate.setText(getString(R.string.promo_valid_until,
                        promo.getExpiryDate()));
                holder.mTvExpiryDate.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row height the same whether or not an
                // expiry date exists.
                holder.mTvExpiryDate.setVisibility(View.INVISIBLE);
            }

            // All three discount types map to the same icon; any other value throws, and a null
            // discount type throws NullPointerException because switching on an enum calls
            // ordinal().
            switch (promo.getDiscountType()) {
                case UNIT_OFF:
                    holder.mIvSymbol.setImageResource(R.drawable.ic_gift);
                    break;
                case AMOUNT_OFF:
                    holder.mIvSymbol.setImageResource(R.drawable.ic_gift);
                    break;
                case PERCENT_OFF:
                    holder.mIvSymbol.setImageResource(R.drawable.ic_gift);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal argument, use PromoType values.");
            }
        }

        @Override
        public int getItemCount() {
            return mPromoList.size();
        }

        class PromoViewHolder extends RecyclerView.ViewHolder {
            private final ImageView mIvSymbol;
            private final TextView mTvDescription;
            private final TextView mTvCode;
            private final TextView mTvExpiryDate;
            private final View mLayoutAvailablePromo;

            PromoViewHolder(View itemView) {
                super(itemView);
                mIvSymbol = (ImageView) itemView.findViewById(R.id.ivSymbol);
                // The description is shown in the layout's tvTitle view.
                mTvDescription = (TextView) itemView.findViewById(R.id.tvTitle);
                mTvCode = (TextView) itemView.findViewById(R.id.tvCode);
                mTvExpiryDate = (TextView) itemView.findViewById(R.id.tvExpiryDate);
                mLayoutAvailablePromo = itemView.findViewById(R.id.layoutPromo);
            }
        }
    }
}

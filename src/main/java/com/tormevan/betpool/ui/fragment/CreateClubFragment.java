/*
 * Form for creating a club with a name, description, maximum players, an open flag, a category
 * chosen from the data model's list and an optional square icon. The icon flow starts in
 * openDialog, which makes a temp file and FileProvider URI for Utils.showImageDialog under request
 * 1001. onActivityResult then sends the picked or captured image to CropImage and keeps the
 * cropped URI. saveSquad validates the fields, builds a Club and submits it with that URI through
 * BetpoolDataModel, and progress, success, wrong-input and network-error UI run through messages
 * to a weak-referenced UIHandler. Two tab bars swap fragments through
 * MainActivity.replaceFragment, so the host must be a MainActivity.
 */
package com.tormevan.betpool.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CreateClubFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    /**
     * Temp file the camera writes into; it is kept across recreation via onSaveInstanceState and
     * read back when a capture result carries no URI.
     */
    private File cameraOutput;
    /**
     * Cropped icon URI, null until a crop succeeds; it is submitted as is, so a club may be sent
     * without an icon.
     */
    private Uri iconUri;
    private ProgressDialog progressDialog;
    private RoundedImageView userIcon;
    private RelativeLayout uploadImageIcon;
    private TextView titleView;
    private EditText descriptionView;
    private TextView maxPlayersView;
    private RadioButton openSquad;
    private LinearLayout save_button;
    private TextView categoryView;
    TabLayout tabLayout;

    private BetpoolDataModel dataModel;

    /**
     * Set only by the category picker and reset to null each time the picker opens, so closing it
     * without a choice makes saving fail validation.
     */
    private String category;
    TabLayout topLayout;

    private UIHandler uiHandler;

    /**
     * Starts with no icon and no category, so a form saved untouched fails validation.
     */
    public CreateClubFragment() {
        iconUri = null;
        category = null;
    }

    /**
     * Bottom bar: positions 0 to 4 open the store, join-club, pools, statistics and profile
     * screens; any other position hands replaceFragment a null fragment and title.
     */
    TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            String title = null;
            Fragment fragment = null;
            switch (tab.getPosition()){

                case 0:
                    title = getString(R.string.store);
                    fragment = new StoreFragment();
                    break;

                case 1:
                    title = getString(R.string.club);
                    fragment = new JoinClubFragment();
                    break;

                case 2:
                    title = getString(R.string.bet_pools);
                    fragment = new PoolFragment();
                    break;

                case 3:
                    title = getString(R.string.statistics);
                    fragment = new StatisticsFragment();
                    break;

                case 4:
                    title = getString(R.string.profile);
                    fragment = new ProfileFragment();
                    break;
            }
            ((MainActivity)getActivity()).replaceFragment(fragment, title);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Top bar: position 0 opens the club list, and position 1 opens this create form or, once the
     * user has a club, that club.
     */
    TabLayout.OnTabSelectedListener topListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            String title = null;
            Fragment fragment = null;
            switch (tab.getPosition()){

                case 0:
                    title = getString(R.string.club);
                    fragment = new JoinClubFragment();
                    break;

                case 1:
                    title = getString(R.string.club);
                    // clubId is read at selection time, so a club created in this session sends
                    // the user to MyClubFragment.
                    fragment = BetpoolDataModel.getInstance().user.clubId == null ? new CreateClubFragment() : new MyClubFragment();
                    break;
            }
            ((MainActivity)getActivity()).replaceFragment(fragment, title);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters are not resolved against the
        // container.
        rootView = inflater.inflate(R.layout.create_club_fragment, null);
        uiHandler = new UIHandler(this);
        dataModel = BetpoolDataModel.getInstance();
        // Restores the temp file so a camera result arriving after recreation can still be found.
        if (savedInstanceState != null) {
            cameraOutput = (File) savedInstanceState.getSerializable("cameraOutput");
        }

        tabLayout = rootView.findViewById(R.id.bottom_tab);
        topLayout = rootView.findViewById(R.id.tab_navigation);
        // The tab is selected before the listener is added, so this initial selection does not
        // call replaceFragment.
        topLayout.getTabAt(1).select();
        topLayout.addOnTabSelectedListener(topListener);

        userIcon = rootView.findViewById(R.id.user_icon);

        uploadImageIcon = rootView.findViewById(R.id.upload_team_icon);
        uploadImageIcon.setOnClickListener(this);

        // Same order as the top bar: select first, then listen, so opening the form swaps nothing.
        tabLayout.getTabAt(1).select();
        tabLayout.addOnTabSelectedListener(listener);

        titleView = rootView.findViewById(R.id.squad_name);
        descriptionView = rootView.findViewById(R.id.club_description);
        maxPlayersView = rootView.findViewById(R.id.squad_max_players);

        openSquad = rootView.findViewById(R.id.open_squad);

        save_button = rootView.findViewById(R.id.save_button);
        save_button.setOnClickListener(this);

        categoryView = rootView.findViewById(R.id.category_title);
        rootView.findViewById(R.id.select_category).setOnClickListener(this);
        return rootView;
    }

    private void createTabIcons() {

        TextView storeIcon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null) ;
        storeIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_store, 0, 0);
        tabLayout.getTabAt(0).setCustomView(storeIcon);

        TextView profileIcon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null) ;
        profileIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_profile, 0, 0);
        tabLayout.getTabAt(1).setCustomView(profileIcon);

        TextView poolIcon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null) ;
        poolIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_pool, 0, 0);
        tabLayout.getTabAt(2).setCustomView(poolIcon);

        TextView clanIcon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null) ;
        clanIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_clan, 0, 0);
        tabLayout.getTabAt(3).setCustomView(clanIcon);

        TextView statisticsIcon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null) ;
        statisticsIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_statistics, 0, 0);
        tabLayout.getTabAt(4).setCustomView(statisticsIcon);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id)
        {
            case R.id.upload_team_icon:
            {
                // Storage permissions are checked before openDialog creates the temp file.
                Utils.verifyStoragePermissions(getActivity());
                openDialog();
                break;
            }
            case R.id.save_button:
            {
                saveSquad();
                break;
            }
            case R.id.select_category:
            {
                category = null;
                // Copies categoryList into the array the dialog needs; with three categories the
                // items are indices 0 to 2, and the chosen index is mapped back through the same
                // list.
                CharSequence[] categories = new CharSequence[dataModel.categoryList.size()];
                for (int i = 0; i < dataModel.categoryList.size(); ++i)
                {
                    categories[i] = dataModel.categoryList.get(i);
                }

                // setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.select_category);

                builder.setItems(categories, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes categoryList as it is when tapped, matching the array
                        // built above as long as the list is unchanged.
                        category = dataModel.categoryList.get(which);
                        categoryView.setText(category);
                    }
                });

                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code openDialog passes to the image dialog. A gallery pick returns
        // its URI in data, but a camera capture may return none, so the temp file is used instead.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (data != null)
            {
                uri = data.getData();
            }
            if (uri == null)
            {
                // Scanning the temp file yields a media URI for it; the callback is not assumed to
                // be on the main thread, so the crop is started through runOnUiThread.
                MediaScannerConnection.scanFile(getActivity(), new String[]{cameraOutput.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, final Uri mediaUri) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The crop is fixed to a 1:1 aspect, requested at 256 by 256
                                // pixels and launched against the hosting activity.
                                CropImage.activity(mediaUri).setAspectRatio(1,1).setRequestedSize(256, 256)
                                        .start(getActivity());
                            }
                        });
                    }
                });
            }
            else
            {
                CropImage.activity(uri).setAspectRatio(1,1).setRequestedSize(256, 256)
                        .start(getActivity());
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            iconUri = result.getUri();
            userIcon.setImageURI(iconUri);
        }
    }

    /**
     * Each call builds a new dialog, replacing the field.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    /**
     * Shown for every validation failure and for any exception while reading the fields.
     */
    private void showWrongInput() {
        Utils.showDialog(getActivity(), getString(R.string.submit_squad_error));
    }

    /**
     * Not cancelable, so OK is the only way out, and it always moves on to MyClubFragment.
     */
    private void showSuccess() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.submit_squad_success)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSquadDetailsFragment();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Reached from the success dialog's OK; it swaps this form for the club screen.
     */
    private void showSquadDetailsFragment() {
        Fragment fragment = new MyClubFragment();
        String title = getString(R.string.club);
        ((MainActivity) getActivity()).replaceFragment(fragment, title);
    }

    /**
     * Validation: parseInt throws on an empty or non-numeric count, e.g. "" or "ten", landing in
     * the catch; "0" parses but fails maxPlayers > 0, and a null category fails isEmpty. Each
     * failure ends in the wrong-input dialog.
     */
    private void saveSquad() {
        try
        {
            String title = titleView.getText().toString();
            String description = descriptionView.getText().toString();
            int maxPlayers = Integer.parseInt(maxPlayersView.getText().toString());
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(category) &&
                    !TextUtils.isEmpty(description) && maxPlayers > 0)
            {
                Club team = new Club("");
                team.title = title;
                team.description = description;
                team.category = category;
                team.maxPlayers = maxPlayers;
                team.open_squad = openSquad.isChecked();
                // Progress is shown only once the input has passed, just before the asynchronous
                // submit.
                uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
                // iconUri may be null when no image was cropped.
                BetpoolDataModel.getInstance().submitClub(getActivity(), iconUri, team, new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        // The handler runs messages in the order they are sent, so the progress
                        // dialog is gone before the success dialog appears.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_SUCCESS);
                    }

                    @Override
                    public void onFailure(DatabaseError e) {
                        // A failure hides the progress dialog and shows the network error.
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                    }
                });
            }
            else
            {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_WRONG_INPUT);
            }
        }
        catch (Exception e)
        {
            uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_WRONG_INPUT);
        }
    }

    /**
     * Creates the temp file in the app's external pictures directory and exposes it through
     * FileProvider, which resolves files only for an authority registered with it.
     */
    private void openDialog() {
        try {
            cameraOutput = File.createTempFile("tmp_picture", ".jpg",
                    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));

            if (cameraOutput != null) {
                Uri outputUri = FileProvider.getUriForFile(
                        getActivity(),
                        "com.tormevan.betpool.file.provider",
                        cameraOutput);

                Utils.showImageDialog(getActivity(), outputUri, 1001);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may still be writing into cameraOutput when this fragment is recreated.
        outState.putSerializable("cameraOutput", cameraOutput);
    }

    /**
     * The weak reference keeps queued messages from holding a destroyed fragment.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_SHOW_SUCCESS = 1002;
        public static final int MSG_SHOW_WRONG_INPUT = 1003;
        public static final int MSG_SHOW_ERROR = 1004;

        private WeakReference<CreateClubFragment> fragmentRef;

        public UIHandler(CreateClubFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final CreateClubFragment fragment = fragmentRef.get();
            // A collected fragment is skipped; a fragment the user left only closes its dialog.
            if (fragment == null || !fragment.isAdded() && msg.what != MSG_HIDE_PROGRESS) return;

            // Reaching here means the fragment is added or the message is a hide; since && binds
            // before ||, a detached fragment receives only hides.
            switch (msg.what) {
                case MSG_SHOW_WRONG_INPUT:
                {
                    fragment.showWrongInput();
                    break;
                }
                case MSG_SHOW_SUCCESS:
                {
                    fragment.showSuccess();
                    break;
                }
                case MSG_SHOW_PROGRESS:
                {
                    fragment.showProgressDialog();
                    break;
                }
                case MSG_HIDE_PROGRESS:
                {
                    fragment.hideProgressDialog();
                    break;
                }
                case MSG_SHOW_ERROR:
                {
                    // Uses the fragment's current activity for the network error dialog.
                    Utils.showDialog(fragment.getActivity(), R.string.network_error);
                    break;
                }
            }
        }
    }
}

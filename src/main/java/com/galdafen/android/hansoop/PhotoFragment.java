/*
 * Drives the photo tab from its menu, buttons and activity results. onCreateView wires the corner
 * button, cleaning-type spinner, capture and send buttons, and onActivityResult takes back the
 * chosen corner, a finished or cancelled capture, or a deleted photo. The waiting photos are not
 * kept in memory: getPhotoFiles rescans the pictures folder each time, so loadPhotos, the limit
 * check in takePhoto and sendPhotos all see the same files. uploadPhotos runs the send in the
 * background on a snapshot of the corner and type taken in onPreExecute. updateCorners refreshes
 * master data with a fresh CSRF token.
 */
package com.galdafen.android.hansoop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galdafen.android.hansoop.schedule.Schedule;
import com.galdafen.android.hansoop.schedule.ScheduleAtom;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The photo tab: the user picks a corner and its cleaning type, takes up to
 * MasterData.MAX_DAILY_PHOTO_COUNT photos into the app's pictures folder, and sends them as the
 * day's work result. The photos wait in that folder until they are sent, so they outlast a restart.
 */
public class PhotoFragment extends Fragment {
    private static final String TAG = "PhotoFragment";
    /**
     * Request codes that onActivityResult uses to tell replies apart; REQUEST_LOGIN matches none
     * of its branches.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_CORNER = 2;
    private static final int REQUEST_PHOTO = 3;
    private static final int REQUEST_VIEW = 4;
    /**
     * Width and height bounds given to getScaledBitmap for each upload copy.
     */
    private static final int UPLOAD_IMAGE_SIZE = 1280;
    /**
     * Converted to pixels in loadPhotos: at density 2.0 a thumbnail is 160 px square.
     */
    private static final int THUMBNAIL_SIZE_DP = 80;

    /**
     * Null until a corner is chosen; sendPhotos refuses to send while it is null.
     */
    private MasterCorner mCorner;
    /**
     * Changed by the spinner and by each corner selection.
     */
    private Schedule.ScheduleType mScheduleType = Schedule.ScheduleType.DAILY;
    /**
     * The capture in progress; kept so a cancelled capture's file can be deleted, and cleared once
     * the camera replies.
     */
    private File mPhotoFile;

    private Button mCornerButton;
    private Spinner mScheduleTypeSpinner;
    private LinearLayout mPhotoList;
    private LinearLayout mProgressLayout;
    private TextView mProgressMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        MasterData masterData = MasterData.get(getActivity());
        // When the user is not logged in, the login screen opens over this fragment.
        if (!masterData.isLogIned()) {
            Intent intent = LoginActivity.newIntent(getActivity(), masterData.getUserID());
            startActivityForResult(intent, REQUEST_LOGIN);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.photo, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MasterData masterData = MasterData.get(getActivity());
        switch (item.getItemId()) {
            case R.id.update_corners:
                if (!FileUtils.isNetworkAvailable(getActivity())) {
                    showToast(FileUtils.getNetworkNotAvailableMessage());
                } else {
                    // The cookie is read here on the main thread and passed as the task's only
                    // parameter.
                    new updateCorners().execute(masterData.getCookie());
                }
                return true;
            case R.id.logout:
                // Logs out, then opens the login screen right away.
                masterData.makeLogout();
                startActivityForResult(LoginActivity.newIntent(getActivity(), masterData.getUserID()), REQUEST_LOGIN);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_fragment, container, false);

        mCornerButton = (Button) view.findViewById(R.id.button_corner);
        mCornerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UUID cornerId = mCorner == null ? null : mCorner.getId();
                // A null corner id is passed through when nothing has been chosen yet.
                startActivityForResult(CornerSelectActivity.newIntent(getActivity(), cornerId, mScheduleType.getId()), REQUEST_CORNER);
            }
        });

        mScheduleTypeSpinner = (Spinner) view.findViewById(R.id.spinner_clean_type);
        ArrayAdapter<Schedule.ScheduleType> adapter = new ArrayAdapter<Schedule.ScheduleType>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, Schedule.ScheduleType.getList(false));
        mScheduleTypeSpinner.setAdapter(adapter);
        mScheduleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mScheduleType = (Schedule.ScheduleType) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        view.findViewById(R.id.button_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        view.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhotos();
            }
        });

        mPhotoList = (LinearLayout) view.findViewById(R.id.photo_list);

        mProgressLayout = (LinearLayout) view.findViewById(R.id.progressBar_container);
        // Hidden until a task shows it.
        mProgressLayout.setVisibility(View.GONE);
        mProgressMessage = (TextView) view.findViewById(R.id.progressBarText);

        // Fills the button and spinner from the fragment's fields, so a corner chosen earlier
        // shows again when the view is rebuilt.
        updateCornerUI();
        loadPhotos();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CORNER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The reply must carry the corner id as text under this key for UUID.fromString to
                // parse it.
                String cornerId = data.getStringExtra("com.galdafen.android.hansoop.corner_select_id");
                // getCornerById may give null; then the type is left as it was and the button
                // shows the prompt.
                mCorner = MasterData.get(getActivity()).getCornerById(UUID.fromString(cornerId));
                // The cleaning type starts at the corner's own first type.
                ScheduleAtom atom = mCorner == null ? null : mCorner.getSchedule().getSafeAtom(0);
                if (atom != null && atom.getScheduleType() != null) {
                    mScheduleType = atom.getScheduleType();
                }
                updateCornerUI();
            }
        } else if (requestCode == REQUEST_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // Reloads so the new photo's thumbnail appears.
                loadPhotos();
            } else if (mPhotoFile != null) {
                // A cancelled capture may leave an empty file behind.
                mPhotoFile.delete();
            }
            // Cleared in both cases, so a later cancelled capture cannot delete a finished photo.
            mPhotoFile = null;
        } else if (requestCode == REQUEST_VIEW) {
            // RESULT_OK means the photo was deleted.
            if (resultCode == Activity.RESULT_OK) {
                // Reloads so the deleted photo's thumbnail disappears.
                loadPhotos();
            }
        }
    }

    private void updateCornerUI() {
        if (mCorner != null) {
            mCornerButton.setText(mCorner.getTitle());
        } else {
            mCornerButton.setText("코너를 선택하세요");
        }
        // indexOf matches by equals against the same list the spinner's adapter holds.
        mScheduleTypeSpinner.setSelection(Arrays.asList(Schedule.ScheduleType.getList(false)).indexOf(mScheduleType));
    }

    private void showToast(String message) {
        // A task that ends after the fragment has left its activity shows no message.
        if (getActivity() == null) {
            return;
        }
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private File getPhotoFolder() {
        return getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The waiting photos are the captured image files of the pictures folder, oldest first. Upload
     * files and the archive folder do not match the captured name shape.
     */
    private File[] getPhotoFiles() {
        File[] files = getPhotoFolder().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith("." + FileUtils.IMAGE_EXTENSION)
                        && FileUtils.splitImageFileName(file.getName()) != null;
            }
        });
        // listFiles gives null when the folder cannot be listed; an empty array lets callers loop
        // without a check.
        if (files == null) {
            files = new File[0];
        }
        // File compares by path, so the order is that of the file names.
        Arrays.sort(files);
        return files;
    }

    private void loadPhotos() {
        // Clears every thumbnail first, so each call rebuilds the list from the folder.
        mPhotoList.removeAllViews();
        int size = (int) (THUMBNAIL_SIZE_DP * getResources().getDisplayMetrics().density);
        for (final File file : getPhotoFiles()) {
            ImageView imageView = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Margins are raw pixels, not dp.
            params.setMargins(4, 4, 4, 4);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each thumbnail is decoded through getScaledBitmap with the cell size as its bounds.
            imageView.setImageBitmap(FileUtils.getScaledBitmap(file.getAbsolutePath(), size, size));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path goes to the viewer; its RESULT_OK reply makes onActivityResult
                    // reload the list.
                    startActivityForResult(ImageViewActivity.newIntent(getActivity(), file.getAbsolutePath()), REQUEST_VIEW);
                }
            });
            mPhotoList.addView(imageView);
        }
    }

    private void takePhoto() {
        // Counts photos already waiting in the folder; when that count has reached the limit, no
        // capture starts.
        if (getPhotoFiles().length >= MasterData.MAX_DAILY_PHOTO_COUNT) {
            showToast("사진은 " + MasterData.MAX_DAILY_PHOTO_COUNT + "장까지 등록할 수 있습니다.");
            return;
        }
        // The name comes from the current time; the camera app writes the image into this file.
        mPhotoFile = new File(getPhotoFolder(), FileUtils.getUniqueImageFileName(new Date()));
        // The authority string must match a FileProvider the app declares, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.galdafen.android.hansoop.fileprovider", mPhotoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    /**
     * Checks run in order: corner, photos, login, network; the first that fails stops the send.
     */
    private void sendPhotos() {
        MasterData masterData = MasterData.get(getActivity());
        File[] photos = getPhotoFiles();
        if (mCorner == null) {
            showToast("코너를 선택하세요.");
        } else if (photos.length == 0) {
            showToast("전송할 사진이 없습니다.");
        } else if (!masterData.isLogIned()) {
            // Opens login instead of sending; since the login reply is not acted on, the user
            // presses send again afterwards.
            startActivityForResult(LoginActivity.newIntent(getActivity(), masterData.getUserID()), REQUEST_LOGIN);
        } else if (!FileUtils.isNetworkAvailable(getActivity())) {
            showToast(FileUtils.getNetworkNotAvailableMessage());
        } else {
            // Sends the array scanned above, so a photo taken after this point is not part of this
            // upload.
            new uploadPhotos().execute(photos);
        }
    }

    /**
     * Builds the work_result node body in the same "und" field style as the clean_plan upload.
     */
    private static JSONObject prepareJSONForWorkResult(String cornerNid, String date, Schedule.ScheduleType type, ArrayList<String> fids) throws Exception {
        JSONObject result = new JSONObject();
        result.put("type", "work_result");
        // The title joins the date string and the corner nid with an underscore.
        result.put("title", date + "_" + cornerNid);

        // The corner is referenced by a target_id string ending in the nid in parentheses.
        JSONObject corner = new JSONObject().put("target_id", "... (" + cornerNid + ")");
        result.put("field_corner", new JSONObject().put("und", new JSONArray().put(corner)));

        JSONObject workDate = new JSONObject().put("value", new JSONObject().put("date", date));
        result.put("field_work_date", new JSONObject().put("und", new JSONArray().put(workDate)));

        // The cleaning type goes by its display name, not its id.
        JSONObject cleanType = new JSONObject().put("value", type.getName());
        result.put("field_clean_type", new JSONObject().put("und", new JSONArray().put(cleanType)));

        JSONArray images = new JSONArray();
        for (String fid : fids) {
            // The fids stay in the order the photos were uploaded.
            images.put(new JSONObject().put("fid", fid));
        }
        result.put("field_work_image", new JSONObject().put("und", images));
        return result;
    }

    /**
     * Copies the original's EXIF (date, location, orientation) onto the scaled upload file.
     */
    private static void copyExif(File original, File uploadFile) {
        try {
            // The cast throws for metadata that is not JPEG; that is caught below like any read
            // failure.
            JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(original);
            if (metadata != null && metadata.getExif() != null) {
                FileUtils.copyExifData(metadata.getExif().getOutputSet(), uploadFile, null);
            }
        } catch (Exception e) {
            // Failures are only logged; the upload goes on without EXIF.
            Log.e(TAG, e.toString());
        }
    }

    private class updateCorners extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressMessage.setText("코너 정보 불러오기");
        }

        @Override
        protected String doInBackground(String... params) {
            String cookie = params[0];
            String token = new HansoopServer().getXCSRFToken(cookie);
            // Both calls run in the background; a null token is simply not sent, and a failed
            // fetch gives null.
            return new HansoopServer().fetchMasterData(token, cookie);
        }

        @Override
        protected void onPostExecute(String masterJson) {
            super.onPostExecute(masterJson);
            mProgressLayout.setVisibility(View.GONE);
            // Null means the master-data fetch did not succeed.
            if (masterJson != null) {
                MasterData.get(getActivity()).updateMasterFromServerResponse(masterJson);
                showToast("코너 정보를 업데이트했습니다.");
            } else {
                showToast("코너 정보를 불러오지 못했습니다.");
            }
        }
    }

    /**
     * Uploads each photo, scaled and with its EXIF, then creates the work result that lists them.
     * On success the result is recorded as a CleanEvent and the originals move to the archive
     * folder. The upload files are deleted on every path.
     */
    private class uploadPhotos extends AsyncTask<File, Void, ApiResponse> {
        /**
         * Filled on the main thread in onPreExecute, so doInBackground neither calls getActivity
         * nor reads fragment fields the UI may change during the upload.
         */
        private MasterData mMasterData;
        private MasterCorner mSendCorner;
        private Schedule.ScheduleType mSendType;
        private File mUploadFolder;
        private File mArchiveFolder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMasterData = MasterData.get(getActivity());
            mSendCorner = mCorner;
            mSendType = mScheduleType;
            // Upload copies go to the cache folder, so getPhotoFiles never lists them.
            mUploadFolder = getActivity().getCacheDir();
            // A subfolder of the pictures folder; getPhotoFiles skips it because it is not a file.
            mArchiveFolder = new File(getPhotoFolder(), FileUtils.ARCHIVE_IMAGE_FOLDER);
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressMessage.setText("사진 전송");
        }

        @Override
        protected ApiResponse doInBackground(File... photos) {
            HansoopServer server = new HansoopServer();
            String cookie = mMasterData.getCookie();
            String cornerNid = mSendCorner.getNodeId();
            // Today at 00:00 is used for both the node's date and the CleanEvent, so the result
            // counts for the day of sending, not the photo's day.
            Date today = FileUtils.getNoTimeDate(new Date());
            ArrayList<File> uploadFiles = new ArrayList<>();
            ApiResponse response = null;
            try {
                // One token serves every upload and the node creation of this send.
                String token = server.getXCSRFToken(cookie);
                ArrayList<String> fids = new ArrayList<>();
                for (int i = 0; i < photos.length; i++) {
                    Date photoDate = FileUtils.getDateFromImageFileName(photos[i].getName());
                    // The photo's own date from its file name goes into the upload name; the index
                    // i keeps names apart, so three photos get suffixes 0, 1 and 2.
                    File uploadFile = new File(mUploadFolder, FileUtils.getUploadImageFileName(photoDate, cornerNid, String.valueOf(i)));
                    uploadFiles.add(uploadFile);

                    Bitmap bitmap = FileUtils.getScaledBitmap(photos[i].getAbsolutePath(), UPLOAD_IMAGE_SIZE, UPLOAD_IMAGE_SIZE);
                    FileOutputStream os = new FileOutputStream(uploadFile);
                    try {
                        // Recompressing at JPEG quality 90 writes no EXIF, which is why copyExif
                        // runs after the stream is closed.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    } finally {
                        os.close();
                    }
                    copyExif(photos[i], uploadFile);

                    response = server.uploadImage(token, cookie, uploadFile);
                    if (response == null || !response.isSuccess()) {
                        // Stops at the first failed upload; the originals stay waiting, so the
                        // next send uploads every photo again.
                        return response;
                    }
                    fids.add(response.getResult());
                }

                JSONObject node = prepareJSONForWorkResult(cornerNid, FileUtils.getYearMonthDayString(today), mSendType, fids);
                response = server.createWorkResult(token, cookie, node);
                if (response != null && response.isSuccess()) {
                    // Recorded locally only after the node exists; its nid becomes the event's
                    // node id.
                    mMasterData.addCleanEvent(new CleanEvent(response.getResult(), mSendCorner.getId(), mSendType.getId(), today));
                    for (File photo : photos) {
                        try {
                            // A copy followed by a delete: if the copy throws, that original stays
                            // waiting and the loop moves on.
                            FileUtils.copyFile(photo, new File(mArchiveFolder, photo.getName()));
                            photo.delete();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            } catch (Exception e) {
                // Write or JSON errors become a failed response, so onPostExecute still shows a
                // message.
                response = HansoopServer.failure(e.toString());
            } finally {
                // Runs on every path, the early return after a failed upload included.
                for (File f : uploadFiles) {
                    f.delete();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            mProgressLayout.setVisibility(View.GONE);
            // The result is recorded already; a fragment that left its activity shows nothing.
            if (getActivity() == null) {
                return;
            }
            // Reloads so archived photos disappear; after a failure the same photos show again.
            loadPhotos();
            String title;
            String message;
            if (response != null && response.isSuccess()) {
                title = "전송 완료";
                message = mSendCorner.getTitle() + " " + mSendType.getName() + " 작업결과를 전송했습니다.";
            } else {
                title = "전송 실패";
                // The text is the server's error body, "HTTP " plus the code, or an exception's
                // text.
                message = response == null ? null : response.getErrorMessage();
                if (message == null) {
                    message = "";
                }
            }
            FileUtils.getAlertDialogBuilder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }
}

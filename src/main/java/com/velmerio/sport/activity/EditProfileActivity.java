/*
 * Shows the member's current name and signature from the shared User and sends both to the server
 * on save. Only a reply with Code 0 writes them back into User, sets RESULT_OK and closes the
 * screen, so the profile reloads what was saved.
 */
package com.velmerio.sport.activity;

import android.widget.EditText;

import com.velmerio.sport.Model.User;
import com.velmerio.sport.R;
import com.velmerio.sport.util.BaseHttpClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the signed-in member's name and signature. A successful save updates the shared User and
 * returns RESULT_OK, so the profile shows the new values.
 */
@EActivity(R.layout.activity_edit_profile)
public class EditProfileActivity extends MyBasicActivity {

    @ViewById
    EditText nameView;

    @ViewById
    EditText declareView;

    @AfterViews
    void start() {
        nameView.setText(User.instanse().Name);
        declareView.setText(User.instanse().mProfile);
    }

    @Click
    void backBtn() {
        finish();
    }

    @Click
    void rightBtn() {
        // Read once and kept final so that the success callback stores exactly what was sent, even
        // if the fields change while the request is running.
        final String name = nameView.getText().toString();
        final String profile = declareView.getText().toString();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UserId", User.instanse().getMyUserId());
            jsonObject.put("Name", name);
            jsonObject.put("Profile", profile);
        } catch (JSONException e) {
        }
        // The name is not checked here; a refusal comes back as a non-zero Code, whose Message the
        // handler's default onReturnFailure toasts while the screen stays open.
        BaseHttpClient.post("Person/EditPersonInfo", jsonObject, new BaseHttpClient.CustomJsonResponseHander() {
            @Override
            public void onReturnSuccess(JSONObject returnData) {
                User.instanse().Name = name;
                User.instanse().mProfile = profile;
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}

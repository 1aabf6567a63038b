/*
 * Hosts four tab screens in one container and switches among them with the tab buttons. The four
 * fragments are created once in init and kept in a list whose order matches the button ids, so
 * each click reuses the same instance. A click on the first button at startup shows the first
 * screen. The back key first lets the first fragment handle it; otherwise two presses within about
 * one second are needed to finish the activity.
 */
package com.velmerio.sport.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.Toast;

import com.velmerio.sport.MyApp;
import com.velmerio.sport.R;
import com.velmerio.sport.fragment.BBSFragment;
import com.velmerio.sport.fragment.CourseFragment_;
import com.velmerio.sport.fragment.ProfileFragment_;
import com.velmerio.sport.fragment.TutorialFragment_;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;

@EActivity(R.layout.activity_main)
public class MainActivity extends MyBasicActivity {

    @ViewById
    TabWidget tabWidget;

    @ViewsById({R.id.tabBtn_0,R.id.tabBtn_1,R.id.tabBtn_2,R.id.tabBtn_3})
    List<View> tab_btns;
    /**
     * Index i holds the fragment for tabBtn_i, and tabListener and onKeyDown rely on this order.
     * Index 0 must stay a BBSFragment for the cast in onKeyDown.
     */
    List<Fragment> fragments = new ArrayList<Fragment>();

    @AfterViews
    void init(){

        fragments.add(new BBSFragment());
        fragments.add(new TutorialFragment_());
        fragments.add(new CourseFragment_());
        fragments.add(new ProfileFragment_());

        for (View btn : tab_btns) {
            btn.setOnClickListener(tabListener);
        }

        // Runs tabListener for tab 0, so a screen and its tab highlight are shown before any user
        // input; this also records that tab's analytics event.
        tab_btns.get(0).performClick();
    }

    private View.OnClickListener tabListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment frag = null;
            switch (v.getId()) {
                case R.id.tabBtn_0:
                    tabWidget.setCurrentTab(0);
                    MobclickAgent.onEvent(MyApp.getContext(),"a_shequ");
                    frag = fragments.get(0);
                    break;
                case R.id.tabBtn_1:
                    tabWidget.setCurrentTab(1);
                    MobclickAgent.onEvent(MyApp.getContext(),"b_jiaocheng");
                    frag = fragments.get(1);
                    break;
                case R.id.tabBtn_2:
                    tabWidget.setCurrentTab(2);
                    MobclickAgent.onEvent(MyApp.getContext(),"c_kebiao");
                    frag = fragments.get(2);
                    break;
                case R.id.tabBtn_3:
                    tabWidget.setCurrentTab(3);
                    MobclickAgent.onEvent(MyApp.getContext(),"d_wode");
                    frag = fragments.get(3);
                    break;
                default:
                    break;
            }
            if(frag != null){
                transaction.replace(R.id.fragment, frag);
            }
            // commitAllowingStateLoss lets the swap go through even after state has been saved,
            // but the change can then be lost on restore. An unknown id commits an empty
            // transaction.
            transaction.commitAllowingStateLoss();
        }
    };

    /**
     * The first back press sets this, and a background thread clears it one second later; a second
     * press while it is true finishes the activity.
     */
    private boolean confirm =false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){

            // When the first fragment is attached and its layout field is set, the back press
            // becomes a click on that view instead of starting the exit sequence.
            if(fragments.get(0).isAdded() && ((BBSFragment)fragments.get(0)).layout!= null)
            {
                ((BBSFragment)fragments.get(0)).layout.performClick();
            }
            else
            {
                if(confirm)
                {
                    finish();
                }
                else
                {
                    Toast.makeText(MyApp.getContext(),"再按一次退出",Toast.LENGTH_SHORT).show();
                    confirm =true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            confirm =false;
                        }
                    }).start();
                }
            }
            // Every back press is consumed here, so the default back handling never runs.
            return true;
         }
        return super.onKeyDown(keyCode, event);
    }
}

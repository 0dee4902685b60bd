package com.fendenia.SmoothActionCamSlowmo.camera;

import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;

import com.fendenia.SmoothActionCamSlowmo.HighFPSCameraActivity;
import com.fendenia.SmoothActionCamSlowmo.R;

public class OnCheckedVideoConfigurationChangedListener implements RadioGroup.OnCheckedChangeListener  {

    private HighFPSCameraActivity cameraActivity;

    public OnCheckedVideoConfigurationChangedListener(HighFPSCameraActivity highFPSCameraActivity){
        this.cameraActivity = highFPSCameraActivity;
    }

    /**
     * checkedId is the checked button id. The first configuration with that radioButtonId is activated and
     * the menu is hidden. If no id matches, including -1 after the check is cleared, nothing
     * changes.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {

        // Find element with id
        for(final VideoConfigurationData videoConfigurationData : cameraActivity.videoConfigurations){
            if(videoConfigurationData.radioButtonId == checkedId){

                cameraActivity.activateVideoConfiguration(videoConfigurationData);

                cameraActivity.findViewById(R.id.menu_config).setVisibility(View.GONE);

                break;
            }

        }
    }
}

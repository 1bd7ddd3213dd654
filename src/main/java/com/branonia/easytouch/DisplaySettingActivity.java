/*
 * Settings screen for the floating control's display: a status mode chosen from three radio
 * buttons, plus size and opacity seek bars. On setup it reads the stored values from the
 * application object and shows them, with defaults where nothing is stored. Each user change is
 * written back through the application's setters. If the service is running, it is then sent its
 * start-foreground action again; otherwise the value is only stored.
 */
package com.branonia.easytouch;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import transition.ActivityTransition;
import app.util.AppUtils;

import com.branonia.service.EasyTouchService;
import com.branonia.widget.indicatorseekbar.IndicatorSeekBar;
import com.branonia.widget.indicatorseekbar.SeekChangeListener;
import com.branonia.widget.indicatorseekbar.SeekParams;

public class DisplaySettingActivity extends ToolbarActivity {
  private EasyTouchApplication application;
  private RadioButton radioMode1;
  private RadioButton radioMode2;
  private RadioButton radioMode3;
  private RadioGroup modeRadioGroup;
  private IndicatorSeekBar opacitySeekBar;
  private IndicatorSeekBar sizeSeekBar;
  private RadioGroup.OnCheckedChangeListener checkedChangeListener;

  @SuppressLint("NonConstantResourceId")
  public DisplaySettingActivity() {
    super();

    this.checkedChangeListener = (group, id) -> {
      this.onRadioChecked(group, id);
    };
  }

  /**
   * Re-checking a button that is already checked changes nothing; the real work is storing mode 1,
   * 2 or 3 and restarting the service. Ids of other views fall through with no effect.
   */
  private void onRadioChecked(RadioGroup group, int id) {
    switch (id) {
      case R.id.radioMode2:
        this.radioMode2.setChecked(true);
        this.application.setStatusMode(2);
        this.restartService();
        return;
      case R.id.radioMode3:
        this.radioMode3.setChecked(true);
        this.application.setStatusMode(3);
        this.restartService();
        return;
      case R.id.radioMode1:
        this.radioMode1.setChecked(true);
        this.application.setStatusMode(1);
        this.restartService();
        return;
      default:
        return;
    }
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_display_setting;
  }

  @Override
  public int getTitleResId() {
    return R.string.display_settings;
  }

  @Override
  public void initViews() {
  }

  @Override
  public void setupListeners() {
    this.loadAd();

    // Views are looked up here rather than in initViews, which is left empty.
    this.application = (EasyTouchApplication) this.getApplicationContext();

    this.modeRadioGroup = this.findViewById(R.id.radioGroupMode);
    this.radioMode1 = this.findViewById(R.id.radioMode1);
    this.radioMode2 = this.findViewById(R.id.radioMode2);
    this.radioMode3 = this.findViewById(R.id.radioMode3);
    // The listener is attached before the initial check below, so showing the stored mode also
    // fires onRadioChecked, which stores that mode again and restarts a running service.
    this.modeRadioGroup.setOnCheckedChangeListener(this.checkedChangeListener);

    this.sizeSeekBar = this.findViewById(R.id.seekBarSize);
    this.opacitySeekBar = this.findViewById(R.id.seekBarOpacity);

    this.sizeSeekBar.setOnSeekChangeListener(this.seekChangeListener);
    this.opacitySeekBar.setOnSeekChangeListener(this.seekChangeListener);

    int statusMode = this.application.getStatusMode();
    int size = this.application.getSize();
    int opacity = this.application.getOpacity();

    // -1 means no mode is stored, so mode 2 is shown, and because the listener is already
    // attached, mode 2 is then saved. Any value other than -1, 1, 2 or 3 leaves all three buttons
    // unchecked.
    if (statusMode == -1) {
      this.radioMode2.setChecked(true);
    } else if (statusMode != 1) {
      if (statusMode != 2) {
        if (statusMode == 3) {
          this.radioMode3.setChecked(true);
        }
      } else {
        this.radioMode2.setChecked(true);
      }
    } else {
      this.radioMode1.setChecked(true);
    }

    // -1 means unset, so the bar starts at 50. Setting progress here stores nothing, since only
    // onStopTrackingTouch writes values.
    if (size == -1) {
      this.sizeSeekBar.setProgress(50.0f);
    } else {
      this.sizeSeekBar.setProgress(size);
    }
    if (opacity == -1) {
      this.opacitySeekBar.setProgress(50.0f);
      return;
    }
    this.opacitySeekBar.setProgress(opacity);
  }

  /**
   * The intent is sent only while the service is running, so settings changed while it is stopped
   * are just stored.
   */
  public void restartService() {
    if (AppUtils.isServiceRunning(this, EasyTouchService.class)) {
      Intent intent = new Intent(this, EasyTouchService.class);
      intent.setAction("cleanerstudio.easytouch.virtualhomebutton.action.startforeground");
      AppUtils.startServiceCompat(this, intent);
    }
  }

  private SeekChangeListener seekChangeListener = new SeekChangeListener() {
    @Override
    public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
      // Values are saved when the finger lifts rather than on every seeking step, so a running
      // service is restarted once per drag.
      switch (indicatorSeekBar.getId()) {
        case R.id.seekBarOpacity:
          DisplaySettingActivity.this.application.setOpacity(indicatorSeekBar.getProgress());
          DisplaySettingActivity.this.restartService();
          return;
        case R.id.seekBarSize:
          DisplaySettingActivity.this.application.setSize(indicatorSeekBar.getProgress());
          DisplaySettingActivity.this.restartService();
          return;
        default:
          return;
      }
    }

    @Override
    public void onSeeking(SeekParams seekParams) {
    }

    @Override
    public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
    }
  };

  @Override
  public void onBackPressed() {
    // The close animation is applied after super has handled the back press.
    super.onBackPressed();
    ActivityTransition.applyCloseTransition(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}

/*
 * Shows a report card on its own screen. The fragment gets no user or session id, presentation id
 * 0 and test mode, so it only sets a six-column grid.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.ui.BaseActivity;

public class ReportCardActivity extends BaseActivity {


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report_card);
    final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
      showFragment(ReportCardFragment.newInstance(null, null, 0L, true), true, "report_card", false);
  }
}

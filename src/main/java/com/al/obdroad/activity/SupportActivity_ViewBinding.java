/*
 * Connects SupportActivity's fields and click handling to views inside the given source view. Each
 * field is looked up by id and type-checked, and both buttons route their clicks through
 * DebouncingOnClickListener to onViewClicked. Utils.findRequiredView throws when an id is missing
 * from the layout, naming the field or method from the description string.
 */
package com.al.obdroad.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.al.ediag.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SupportActivity_ViewBinding implements Unbinder {
  public SupportActivity_ViewBinding(final SupportActivity target, View source) {
    target.edtName = Utils.findRequiredViewAsType(source, R.id.name, "field 'edtName'", EditText.class);
    target.edtEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'edtEmail'", EditText.class);
    target.edtContactNo = Utils.findRequiredViewAsType(source, R.id.contact_no, "field 'edtContactNo'", EditText.class);
    target.edtIssues = Utils.findRequiredViewAsType(source, R.id.issue_et, "field 'edtIssues'", EditText.class);
    target.edtIssueDescrip = Utils.findRequiredViewAsType(source, R.id.description_et, "field 'edtIssueDescrip'", EditText.class);
    target.fmLoadingBar = Utils.findRequiredViewAsType(source, R.id.fm_loading_bar, "field 'fmLoadingBar'", MaterialProgressBar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.bt_submit, "method 'onViewClicked'");
    // DebouncingOnClickListener drops a click that arrives right after another, so a quick double
    // tap on submit reaches onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.reset_fields, "method 'onViewClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
  }
}

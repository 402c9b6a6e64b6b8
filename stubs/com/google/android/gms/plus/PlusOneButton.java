// Stand-in for com.google.android.gms.plus.PlusOneButton of the retired Google+ part of Play
// Services (not served here). A plain stand-in: a "+1" button that keeps the URL given to
// initialize and opens it with ACTION_VIEW when clicked; size and annotation change nothing.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {
	private String url;

	public PlusOneButton(Context context) {
		super(context);
		setText("+1");
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(url != null) getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	public void initialize(String url, int activityRequestCode) {
		this.url = url;
	}

	public void setAnnotation(int annotation) {
	}

	public void setSize(int size) {
	}
}

/*
 * Shows the current scene description in a text view and, when the navigation bar's right (OK)
 * button is pressed, returns the edited text with RESULT_OK.
 */
package com.dortevex.life.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

/**
 * Edits a scene description that arrives and is returned under "com.dortevex.EXTRA_NAME".
 */
public class SceneEditDescriptionActivity extends NavigationBarActivity {

	private TextView mDescTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRightButtonText(android.R.string.ok);
		setContentView(R.layout.activity_scene_edit_description);

		mDescTextView = (TextView) findViewById(R.id.descriptionTextView);
		mDescTextView.setText(getIntent().getStringExtra(
				"com.dortevex.EXTRA_NAME"));
	}

	@Override
	protected void onRightButtonClick(View v) {
		// Reuses the launching intent, so any other extras the caller sent come back with the
		// result. The edited description overwrites the incoming value under the same key.
		Intent intent = getIntent();
		intent.putExtra("com.dortevex.EXTRA_NAME", mDescTextView.getText()
				.toString());
		setResult(RESULT_OK, intent);

		finish();
	}

}

/*
 * Drives the activation form through its widgets. Each test gets a freshly built
 * ActivationActivity after Servers.start(), enters country, mobile, name and email through fill
 * and presses Next, then reads the outcome from the lblTextMsg2 label via message. Valid input
 * moves the form to its second step and waits for the server's answer. Invalid input keeps the
 * first step and shows the form's own message.
 */
package com.galdenex.DoubtGanga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ib.stubs.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
	private ActivationActivity form;

	@Before
	public void open() throws Exception {
		Servers.start();
		form = Robolectric.buildActivity(ActivationActivity.class).setup().get();
	}

	/**
	 * The country is picked by matching each spinner item's text, so a country not in the list
	 * leaves the earlier selection in place. The main looper is idled before the fields are typed
	 * so that any selection callback runs before the Next click.
	 */
	private void fill(String mobile, String name, String email, String country) {
		Spinner countries = form.findViewById(R.id.spinner_country);
		for (int i = 0; i < countries.getCount(); i++)
			if (countries.getItemAtPosition(i).equals(country)) countries.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) form.findViewById(R.id.editText)).setText(mobile);
		((EditText) form.findViewById(R.id.editTextName)).setText(name);
		((EditText) form.findViewById(R.id.editTextemail)).setText(email);
		form.findViewById(R.id.buttonNext).performClick();
	}

	private String message() {
		return ((TextView) form.findViewById(R.id.lblTextMsg2)).getText().toString();
	}

	@Test
	public void nextWithGoodInputIsRefusedByTheServer() throws Exception {
		fill("9876543210", "Ravi Kumar", "", "India");
		assertEquals(View.VISIBLE, form.findViewById(R.id.layoutStep2).getVisibility());
		// The label starts with "Please wait" while the request is out; waitFor polls until the
		// text changes, failing after 40 s.
		Activated.waitFor(() -> !message().startsWith("Please wait"));
		assertEquals("Activation failed!", message());
		assertFalse(DeviceInfo.getIsDeviceActivated());

		form.backPrevious(null);
		assertEquals(View.VISIBLE, form.findViewById(R.id.layoutStep1).getVisibility());
		assertTrue(form.findViewById(R.id.buttonNext).isEnabled());
		form.ExitDG(null);
		assertTrue(form.isFinishing());
	}

	@Test
	public void formErrorsShowTheFormsMessageAndSendNothing() {
		// Each row holds mobile, name, email, country and then the expected message. One form is
		// reused for all rows, so each case also shows that Next is still enabled for the next
		// case.
		for (String[] c : Arrays.asList(
				new String[] {"9876543210", "", "", "India", "Please enter your name!"},
				new String[] {"12ab", "Ravi", "", "India", "Please enter a valid mobile no!"},
				new String[] {"9876543210", "Ravi", "", "United States", "Please enter your email id. Email id is mandatory for countries outside india!"},
				new String[] {"9876543210", "Ravi", "ravi@", "United States", "Please enter a valid email id!"})) {
			fill(c[0], c[1], c[2], c[3]);
			assertEquals(c[4], message());
			assertEquals(View.GONE, form.findViewById(R.id.layoutStep2).getVisibility());
			assertTrue(form.findViewById(R.id.buttonNext).isEnabled());
		}
	}
}

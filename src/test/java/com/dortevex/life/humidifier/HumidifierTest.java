package com.dortevex.life.humidifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.curtain.Family;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The humidifiers' screens, store and card against the humidifier stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HumidifierTest {

	/**
	 * The latest alert dialog is whichever dialog the last tap opened, so pick and choose must run
	 * right after the tap that opens their dialog.
	 */
	private static Dialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the entry shown as text on the dialog's picker, then OK. */
	private static void pick(String shown) throws Exception {
		NumberPicker picker = Family.find(dialog().getWindow().getDecorView(), NumberPicker.class);
		// The picker's value is the index of the shown label among its displayed values, so tests
		// name entries by their text ("60%", "3H", "Medium") rather than by the number behind
		// them.
		picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(shown));
		Family.ok();
	}

	/** Taps the dialog's views, then OK. */
	private static void choose(int... ids) throws Exception {
		// Every tap lands on the same open dialog, and one OK at the end confirms them together.
		for (int id : ids) {
			dialog().findViewById(id).performClick();
		}
		Family.ok();
	}

	private static Activity open(String udid) throws Exception {
		// The baseline makes the screen open powered off, which the following shows check before
		// the power tap.
		Family.report(udid, "Humidifier", "on", "boolean:false", "mode", "int:0", "lack", "boolean:false", "heatUV", "int:0",
				"anion", "boolean:false", "heat", "boolean:false", "hyg", "boolean:true", "time", "int:0", "level", "int:0", "light", "int:0", "humSet", "int:50", "setting", "int:50");
		Activity a = Family.open(Family.HUMIDIFIER, udid);
		Family.shows(Start.text(R.string.humidifier_power_off));
		a.findViewById(R.id.imgv_fragment_mian_on_off).performClick();
		Family.until(udid, "Humidifier", "on", true);
		Family.shows(Start.text(R.string.humidifier_working));
		return a;
	}

	/** The SPS-912 and SPS-913A controls but baby; returns at mode 2 (sleep). */
	private static Activity controls(String udid) throws Exception {
		Activity a = open(udid);
		a.findViewById(R.id.imgv_fragment_main_feature).performClick();
		// Heating and UV are both tapped in one dialog, and the check expects "heatUV" 3 after
		// that single OK.
		choose(R.id.imgv_btn_toast_feature_heating, R.id.imgv_btn_toast_feature_uv);
		Family.until(udid, "Humidifier", "heatUV", 3);
		a.findViewById(R.id.imgv_fragment_main_model_selected).performClick();
		// Sleep maps to mode 2, which is where controls() leaves the device for the tests that
		// follow.
		choose(R.id.imgv_toast_model_selected_sleep);
		Family.until(udid, "Humidifier", "mode", 2);
		a.findViewById(R.id.imgv_fragment_main_humidity).performClick();
		pick("60%");
		Family.until(udid, "Humidifier", "setting", 60);
		Family.shows("60%");
		a.findViewById(R.id.imgv_fragment_main_light).performClick();
		// The blue radio button is expected to give "light" 2.
		choose(R.id.radiobtn_toast_light_bule);
		Family.until(udid, "Humidifier", "light", 2);
		a.findViewById(R.id.imgv_fragment_main_ion).performClick();
		Family.until(udid, "Humidifier", "anion", true);
		a.findViewById(R.id.imgv_fragment_main_timing).performClick();
		pick("3H");
		Family.until(udid, "Humidifier", "time", 3);
		Family.shows("3H");
		a.findViewById(R.id.imgv_fragment_main_level).performClick();
		// The level labels map to numbers here as "Medium" to 2, and in the SPS-911 test "Max" to
		// 3.
		pick("Medium");
		Family.until(udid, "Humidifier", "level", 2);
		return a;
	}

	@Test
	public void sps912() throws Exception {
		Activity a = controls("fjsps912");
		assertTrue(a instanceof HumidifierActivity);
		a.findViewById(R.id.imgv_fragment_main_baby).performClick();
		// On the SPS-912 the baby control is a plain tap that sets mode 3, with no dialog.
		Family.until("fjsps912", "Humidifier", "mode", 3);
		// out of water: shown, and it cannot be switched on again
		Family.report("fjsps912", "Humidifier", "lack", "boolean:true");
		Family.shows(Start.text(R.string.toast_water_depletion));
		View power = a.findViewById(R.id.imgv_fragment_mian_on_off);
		// Switching off while water is short is still allowed; only switching on is refused.
		power.performClick();
		Family.until("fjsps912", "Humidifier", "on", false);
		Family.shows(Start.text(R.string.humidifier_power_off));
		power.performClick();
		assertEquals(Start.text(R.string.toast_water_depletion), ShadowToast.getTextOfLatestToast());
		// Half a second gives the app time to send anything the refused tap might send, so the
		// following check sees "on" still "false".
		Start.run(500);
		assertEquals("false", Family.state("fjsps912", "Humidifier").getString("on"));
	}

	@Test
	public void sps913a() throws Exception {
		Activity a = controls("fjsps913a");
		assertTrue(a instanceof Humidifier913AActivity);
		// baby: the fog amount
		a.findViewById(R.id.imgv_fragment_main_baby).performClick();
		// On the SPS-913A the baby control opens a picker instead, and 45% lands in the separate
		// "fog" key.
		pick("45%");
		Family.until("fjsps913a", "Humidifier", "fog", 45);
	}

	@Test
	public void sps911() throws Exception {
		Activity a = open("fjsps911");
		assertTrue(a instanceof Humidifier911Activity);
		a.findViewById(R.id.imgv_fragment_main_humidity).performClick();
		pick("60%");
		Family.until("fjsps911", "Humidifier", "humSet", 60);
		a.findViewById(R.id.imgv_fragment_main_feature).performClick();
		// On this model the feature control is a single toggle of "heat", not the heating and UV
		// dialog.
		Family.until("fjsps911", "Humidifier", "heat", true);
		a.findViewById(R.id.imgv_fragment_main_ion).performClick();
		Family.until("fjsps911", "Humidifier", "anion", true);
		a.findViewById(R.id.imgv_fragment_main_timing).performClick();
		pick("5H");
		Family.until("fjsps911", "Humidifier", "time", 5);
		a.findViewById(R.id.imgv_fragment_main_level).performClick();
		pick("Max");
		Family.until("fjsps911", "Humidifier", "level", 3);
		// "CO": no set humidity, and humidification off
		a.findViewById(R.id.imgv_fragment_main_humidity).performClick();
		pick("CO");
		// Picking "CO" turns "hyg" off and leaves "humSet" at 0, although 60 was set earlier.
		Family.until("fjsps911", "Humidifier", "hyg", false);
		assertEquals("0", Family.state("fjsps911", "Humidifier").getString("humSet"));
	}

	/** The card (name and icon) opens the humidifier's screen. */
	@Test
	public void card() throws Exception {
		View card = Family.card("FJ cards", "fjsps912");
		assertTrue(card instanceof HumidifierWidgetView);
		// The card shows the model name, not the udid.
		assertEquals("SPS-912", ((android.widget.TextView) card.findViewById(R.id.name)).getText().toString());
		android.widget.ListView cards = (android.widget.ListView) card.getParent();
		// The card is tapped through its list at its own position, the way a tap on the row
		// reaches the list's click listener.
		int at = cards.getPositionForView(card);
		cards.performItemClick(card, at, at);
		Start.await(HumidifierActivity.class);
	}
}

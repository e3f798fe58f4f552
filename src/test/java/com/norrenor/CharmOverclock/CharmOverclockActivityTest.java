/*
 * Robolectric tests that start CharmOverclockActivity and check what it leaves in the fake phone
 * folder target/phone: the installed module, the proc/modules and proc/overclock files, the limits
 * saved there and the boot script. Each test wipes the folder first, so it begins from the layout
 * stubs/su creates. Within one test the folder persists, so a second activity sees what the first
 * one did.
 */
package com.norrenor.CharmOverclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the screen does, run through stubs/su on the phone folder target/phone. */
@RunWith(RobolectricTestRunner.class)
public class CharmOverclockActivityTest {
	/**
	 * Runs before every test; waitFor makes sure the deletion has finished before the activity
	 * starts.
	 */
	@Before
	public void freshPhone() throws Exception {
		// stubs/su lays the phone folder out again on its first call
		new ProcessBuilder("rm", "-rf", "target/phone").start().waitFor();
	}

	/**
	 * Paths are relative to target/phone, and trimming drops the trailing newlines the shell
	 * writes, so values compare as plain text.
	 */
	private static String read(String phonePath) throws Exception {
		return new String(Files.readAllBytes(new File("target/phone", phonePath).toPath())).trim();
	}

	/**
	 * setup drives the activity through create, start and resume, so its startup work has run
	 * before the tests inspect it.
	 */
	private static CharmOverclockActivity start() {
		return Robolectric.buildActivity(CharmOverclockActivity.class).setup().get();
	}

	@Test
	public void startInstallsTheModuleWithTheToggleOff() throws Exception {
		CharmOverclockActivity activity = start();
		// The module file on the phone must match the bundled raw resource byte for byte.
		try (InputStream module = activity.getResources().openRawResource(R.raw.overclock)) {
			assertArrayEquals(module.readAllBytes(), Files.readAllBytes(new File("target/phone/system/lib/modules/charm-overclock.ko").toPath()));
		}
		assertFalse(activity.theToggleButton001.isChecked());
		assertFalse(activity.theButton001.isEnabled());
	}

	@Test
	public void startWithTheModuleLoadedShowsItsState() throws Exception {
		// The first activity loads the module; the second one starts with it already loaded.
		start().theToggleButton001.performClick();
		CharmOverclockActivity activity = start();
		assertTrue(activity.theToggleButton001.isChecked());
		assertTrue(activity.theButton001.isEnabled());
		assertEquals(read("proc/overclock/version"), activity.theTextView004.getText().toString());
		assertEquals(read("proc/overclock/max_rate"), activity.theEditText001.getText().toString());
		assertEquals(read("proc/overclock/max_vsel"), activity.theEditText002.getText().toString());
	}

	@Test
	public void toggleLoadsAndUnloadsTheModule() throws Exception {
		CharmOverclockActivity activity = start();
		activity.theToggleButton001.performClick();
		// stubs/insmod loads the module only at the kallsyms address
		assertTrue(read("proc/modules").startsWith("overclock "));
		assertTrue(activity.theButton001.isEnabled());
		assertEquals(read("proc/overclock/version"), activity.theTextView004.getText().toString());
		activity.theToggleButton001.performClick();
		assertEquals("", read("proc/modules"));
		// "---" is what the version view shows once the module is gone.
		assertEquals("---", activity.theTextView004.getText().toString());
		assertFalse(activity.theButton001.isEnabled());
		assertFalse(new File("target/phone/proc/overclock").exists());
	}

	@Test
	public void withoutTheKallsymsSymbolToggleAndBootScriptLoadNothing() throws Exception {
		CharmOverclockActivity activity = start();
		// Overwriting kallsyms with a line lacking omap2_clk_init_cpufreq_table leaves no address
		// to load at, yet the checkbox still writes the script file.
		Files.write(new File("target/phone/proc/kallsyms").toPath(), "c0008000 T stext\n".getBytes());
		activity.theToggleButton001.performClick();
		activity.theCheckBox001.performClick();
		assertEquals("", read("proc/modules"));
		assertTrue(new File(activity.getFilesDir(), "mot_boot_mode.test").exists());
	}

	@Test
	public void saveWritesBothLimitsQuotedForTheShell() throws Exception {
		CharmOverclockActivity activity = start();
		activity.theToggleButton001.performClick();
		activity.theEditText001.setText("800000");
		// The apostrophe and $HOME read back unchanged only if the value reached the shell quoted.
		activity.theEditText002.setText("it's $HOME");
		activity.theButton001.performClick();
		assertEquals("800000", read("proc/overclock/max_rate"));
		assertEquals("it's $HOME", read("proc/overclock/max_vsel"));
	}

	@Test
	public void bootScriptIsWrittenAndInstalledOnSave() throws Exception {
		CharmOverclockActivity activity = start();
		String original = read("system/bin/mot_boot_mode");
		activity.theToggleButton001.performClick();
		activity.theEditText001.setText("800000");
		activity.theEditText002.setText("66");
		activity.theCheckBox001.performClick();
		// The regex keeps the eight word characters before " T omap2_clk_init_cpufreq_table"; (?s)
		// lets .* span lines.
		String address = read("proc/kallsyms").replaceAll("(?s).*\n(\\w{8}) T omap2_clk_init_cpufreq_table\n.*", "$1");
		String script = new String(Files.readAllBytes(new File(activity.getFilesDir(), "mot_boot_mode.test").toPath())).trim();
		// The script runs the renamed original, then insmod with the address as a 0x parameter,
		// then echoes each limit in single quotes.
		assertEquals("#!/system/bin/sh\nexport PATH=/system/bin:$PATH\n#run the original  binary\nmot_boot_mode.bin\n"
				+ "#load the overclock module\ninsmod /system/lib/modules/charm-overclock.ko omap2_clk_init_cpufreq_table_addr=0x" + address
				+ "\necho '66' > /proc/overclock/max_vsel\necho '800000' > /proc/overclock/max_rate", script);
		// limits changed after the click are the ones installed
		activity.theEditText002.setText("70");
		// Save builds the installed script from the current fields, hence '70' rather than '66'.
		activity.theButton001.performClick();
		assertEquals(script.replace("'66'", "'70'"), read("system/bin/mot_boot_mode"));
		// The original mot_boot_mode survives twice: as .bin, which the script runs, and as .orig.
		assertEquals(original, read("system/bin/mot_boot_mode.bin"));
		assertEquals(original, read("system/bin/mot_boot_mode.orig"));
	}
}

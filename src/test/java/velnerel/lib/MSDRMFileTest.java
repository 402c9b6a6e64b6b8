/*
 * Tests MSDRMFile records, which are tied to the device id in settings. write() sets that id,
 * writes a fixed series of values and closes the file. The reader must read them back in the same
 * order with the same sizes. Opening fails when the id differs, a stored byte has changed, or the
 * file is gone.
 */
package velnerel.lib;

import static org.junit.Assert.*;

import android.app.Application;
import android.provider.Settings;
import java.io.File;
import java.io.RandomAccessFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MSDRMFileTest {
	Application app = RuntimeEnvironment.getApplication();

	MSDRMFile write(String key) {
		new GameView(app, null);
		// Sets the device id the record is tied to.
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, key);
		MSDRMFile f = new MSDRMFile(8);
		assertTrue(f.open("rec", true));
		f.writeInt(-7);
		// A value needing both the high and low 32 bits.
		f.writeLong(1L << 40 | 3);
		f.writeBool(true);
		// A fixed-width field of 4, read back by readString(4).
		f.writeString("ab", 4);
		f.writeVarString("Hello");
		// A null string is written and read back as null.
		f.writeVarString(null);
		f.close();
		return f;
	}

	@Test
	public void recordRoundTrip() {
		write("device1");
		MSDRMFile f = new MSDRMFile();
		assertTrue(f.open("rec", false));
		assertEquals(-7, f.readInt());
		assertEquals(1L << 40 | 3, f.readLong());
		assertTrue(f.readBool());
		assertEquals("ab", f.readString(4));
		assertEquals("Hello", f.readVarString());
		assertNull(f.readVarString());
		// Nothing is left after the last value.
		assertTrue(f.eof());
	}

	@Test
	public void refusesChangedFileOtherKeyOrMissingFile() throws Exception {
		write("device1");
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device2");
		assertFalse(new MSDRMFile().open("rec", false));
		write("device1");
		try (RandomAccessFile r = new RandomAccessFile(new File(app.getFilesDir(), "rec"), "rw")) {
			r.seek(9);
			// Flips one bit of the byte at offset 9 so the stored content no longer matches.
			r.write(r.read() ^ 1);
		}
		assertFalse(new MSDRMFile().open("rec", false));
		MSDRMFile.delete("rec");
		assertFalse(new MSDRMFile().open("rec", false));
	}
}

// Part of the portal stand-in (see README): reads the stand-ins' data files in stubs/resources/stubs-data,
// one record a line, fields split by commas, '#' lines left out.
package portal.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DataFile {

	public static List<String[]> read(String name) {
		List<String[]> records = new ArrayList<>();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				DataFile.class.getResourceAsStream("/stubs-data/" + name), StandardCharsets.UTF_8))) {

			String line;

			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					records.add(line.split(",", -1));
				}
			}
		}
		catch (java.io.IOException e) {
			throw new UncheckedIOException(e);
		}

		return records;
	}
}

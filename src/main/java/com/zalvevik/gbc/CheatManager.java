package com.zalvevik.gbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.storage.AppStorage;

/** The cheats of one ROM, kept in a file, and the consoles they are applied to. */
public class CheatManager {
	/**
	 * One manager per ROM id, shared so every screen sees the same list and consoles. forRom
	 * guards the map with the class lock.
	 */
	private static final HashMap<String, CheatManager> managers = new HashMap<>();

	public static class Cheat {
		public final String name, code;
		public boolean enabled;

		Cheat(String name, String code, boolean enabled) {
			this.name = name;
			this.code = code;
			this.enabled = enabled;
		}

		@Override
		public String toString() {
			return name + " (" + code + ")";
		}
	}

	private final File file;
	private final ArrayList<Cheat> cheats = new ArrayList<>();
	private final ArrayList<Console> consoles = new ArrayList<>();

	private CheatManager(File file) {
		this.file = file;
		// No file yet means no cheats.
		if (!file.exists()) {
			return;
		}
		// One cheat a line: enabled (1 or 0), code and name, split by tabs
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			for (String line; (line = in.readLine()) != null; ) {
				// The limit of 3 keeps the name whole. Lines with fewer fields are skipped.
				String[] fields = line.split("\t", 3);
				if (fields.length == 3) {
					// Anything but "1" counts as disabled.
					cheats.add(new Cheat(fields[2], fields[1], "1".equals(fields[0])));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static synchronized CheatManager forRom(String romId) {
		CheatManager manager = managers.get(romId);
		if (manager == null) {
			manager = new CheatManager(new File(AppStorage.getDataDirectory(), romId + ".cheats"));
			managers.put(romId, manager);
		}
		return manager;
	}

	/** The live list, for display. */
	public List<Cheat> getCheats() {
		// Not a copy, so changes made through this class show up in it.
		return cheats;
	}

	/** Adds an enabled cheat; false if the core cannot read the code. */
	public synchronized boolean add(String name, String code) {
		// Normalised before the check, so the stored code is the exact form the core accepted.
		code = code.trim().toUpperCase();
		// A negative result means the core rejects the code.
		if (NativeCore.parseCheat(code) < 0) {
			return false;
		}
		cheats.add(new Cheat(name.trim(), code, true));
		changed();
		return true;
	}

	public synchronized void setEnabled(Cheat cheat, boolean enabled) {
		cheat.enabled = enabled;
		changed();
	}

	public synchronized void remove(Cheat cheat) {
		cheats.remove(cheat);
		changed();
	}

	/** Applies the enabled cheats to 'console' from now on. */
	public synchronized void attach(Console console) {
		// Attaching twice does not add the console twice.
		if (!consoles.contains(console)) {
			consoles.add(console);
		}
		// The console gets the current codes at once, not only on the next change.
		console.setCheats(codes());
	}

	/** Takes the cheats off every attached console. */
	public synchronized void clear() {
		for (Console console : consoles) {
			// An empty array removes all cheats from the console.
			console.setCheats(new int[0]);
		}
		consoles.clear();
	}

	/** True while the cheats are applied to a console. */
	public synchronized boolean isEnabled() {
		return !consoles.isEmpty();
	}

	private int[] codes() {
		ArrayList<Integer> codes = new ArrayList<>();
		for (Cheat cheat : cheats) {
			if (cheat.enabled) {
				codes.add(NativeCore.parseCheat(cheat.code));
			}
		}
		int[] result = new int[codes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = codes.get(i);
		}
		return result;
	}

	private void changed() {
		// Rewrites the whole file on every change. Tabs and newlines in names become spaces, so
		// each cheat stays one line of three fields.
		try (PrintWriter out = new PrintWriter(file)) {
			for (Cheat cheat : cheats) {
				out.print((cheat.enabled ? "1" : "0") + "\t" + cheat.code + "\t" + cheat.name.replace('\t', ' ').replace('\n', ' ') + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Consoles are updated even when the write failed.
		int[] codes = codes();
		for (Console console : consoles) {
			console.setCheats(codes);
		}
	}
}

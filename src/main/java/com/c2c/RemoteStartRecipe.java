/*
 * Runs a remote engine start by sending output commands through the shared dash. Each step builds
 * an array of MrlDash.OUTPUT_COUNT entries, all NO_ACTION except the outputs to change, and hands
 * it to processActions. Output indexes, delays, crank pulse lengths and the tach threshold come
 * from the properties file, which is reread on every start. After each step the sequence checks
 * that the recipe's button is still active and returns at once if not, leaving outputs as they
 * are. manualEnd clears outputs using the button captured by the last manualStart.
 */
package com.c2c;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Remote start sequence: powers up the accessories and ignition, pulses the
 * crank output until the tach passes the configured threshold, then either
 * keeps the car running or turns everything off again.
 */
public class RemoteStartRecipe extends Recipe
{
	/**
	 * Shared dash instance; every output change and the controller lookup go through it.
	 */
	MrlDash dash = MrlDash.instance;
	boolean started = false;

	public RemoteStartRecipe()
	{
		// Loaded here so the display name is known before the recipe is first started.
		loadProps();
	}

	/**
	 * Shared by loadProps and manualStart; manualEnd loads its own copy instead.
	 */
	Properties props;
	/**
	 * Set on each manualStart; its active() state is what lets a run continue past each step.
	 */
	RecipeButton button;

	/**
	 * Reads the recipe file into a fresh table. On any read failure the trace is printed, the name
	 * is left unchanged and props stays empty, so manualStart runs on the defaults (acc1 0, acc2
	 * 1, ignition 2, crank 3, park 4).
	 */
	void loadProps()
	{
		props = new Properties();

		try (FileInputStream in =
			new FileInputStream("config/recipes/remote_start/remote_start.properties"))
		{
			props.load(in);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}

		setName(props.getProperty("name", "Remote Start"));
	}

	public boolean isManual()
	{
		return true;
	}

	public void manualStart()
	{
		// Reloaded so edits to the file take effect on the next start.
		loadProps();

		started = false;

		// Must be fetched before the first wait, since every sleep and active() check below uses
		// it.
		button = dash.buttonForActiveRecipe(this);

		Controller controller = dash.getController();

		// accessory one power up
		int acc1Index = new Integer(props.getProperty("acc1", "0")).intValue();
		int parkIndex = new Integer(props.getProperty("park", "4")).intValue();
		int actions[] = new int[MrlDash.OUTPUT_COUNT];
		java.util.Arrays.fill(actions, RecipeStep.NO_ACTION);
		// Park is set in the same action as accessory one and stays set until the success or
		// failure branch changes it.
		actions[acc1Index] = RecipeStep.SET;
		actions[parkIndex] = RecipeStep.SET;
		dash.processActions(actions);
		// sleep returns early when the button goes inactive, but its result is ignored; the check
		// that follows decides whether to stop.
		sleep(
			new Integer(props.getProperty("acc1.wait", "100")).intValue(),
			button);
		if (!button.active())
		{
			return;
		}

		// accessory two power up
		int acc2Index = new Integer(props.getProperty("acc2", "1")).intValue();
		actions = new int[MrlDash.OUTPUT_COUNT];
		java.util.Arrays.fill(actions, RecipeStep.NO_ACTION);
		actions[acc2Index] = RecipeStep.SET;
		dash.processActions(actions);
		sleep(
			new Integer(props.getProperty("acc2.wait", "1000")).intValue(),
			button);
		if (!button.active())
		{
			return;
		}

		// ignition
		int ignitionIndex =
			new Integer(props.getProperty("ignition", "2")).intValue();
		actions = new int[MrlDash.OUTPUT_COUNT];
		java.util.Arrays.fill(actions, RecipeStep.NO_ACTION);
		actions[ignitionIndex] = RecipeStep.SET;
		dash.processActions(actions);
		sleep(
			new Integer(props.getProperty("ignition.wait", "1000")).intValue(),
			button);
		if (!button.active())
		{
			return;
		}

		// crank in pulses of the configured lengths
		String pulseTimes =
			props.getProperty("pulse.times", "750,1000");
		// Each comma-separated entry is one crank attempt in milliseconds; the default gives two
		// tries of 750 and 1000 ms. Entries are trimmed, so "750, 1000" also parses.
		String[] allPulses = pulseTimes.split(",");

		// loop over crank threshold
		int tachThreshold = new Integer(props.getProperty("tach.thresh", "1000")).intValue();
		int crankIndex = new Integer(props.getProperty("crank", "3")).intValue();
		actions = new int[MrlDash.OUTPUT_COUNT];
		java.util.Arrays.fill(actions, RecipeStep.NO_ACTION);
		// This same array is reused for every pulse. invertActions undoes its outputs between
		// attempts without changing it, so each processActions sets crank again.
		actions[crankIndex] = RecipeStep.SET;

		// Set only when the tach reaches the threshold; it picks between the keep-running and
		// shut-down branches below.
		boolean ok = false;
		for (int outerIndex = 0; outerIndex < allPulses.length; ++outerIndex)
		{
			if (!button.active())
			{
				return;
			}

			long totalTime = Integer.parseInt(allPulses[outerIndex].trim());
			dash.processActions(actions);

			// poll interval in milliseconds
			long dt = 25;
			long tConsumed = 0;
			if (controller.isSimulated())
			{
				// Math.random is in [0,1), so the simulated crank target falls in 800..1099 and is
				// handed to the simulator for this pulse's length.
				int crankValue = (int) (800 + Math.random() * 300.0);
				controller.simulateCrank(crankValue, (int) totalTime); 
				Log.info("CRANKING TO: " + crankValue + "(" + outerIndex + ")");
			}
			// tConsumed grows by 25 before each poll, so a 750 ms pulse gets at most 30 polls and
			// a 760 ms one gets 31. Reaching the threshold ends the pulse early with crank still
			// set.
			while (tConsumed < totalTime)
			{
				tConsumed += dt;
				if (!button.active())
				{
					return;
				}
				try
				{
					// An interrupt cuts this wait short but is swallowed, so polling continues.
					Thread.sleep(dt);
				}
				catch (InterruptedException ex)
				{
				}

				if (controller.getTachValue() >= tachThreshold)
				{
					Log.debug("Tach exceeded " + tachThreshold);
					ok = true;
					break;
				}
			}

			if (ok)
			{
				break;
			}

			// Reached only when the whole pulse ran without the tach passing the threshold.
			Log.warn("Fail Start..." + outerIndex);
			dash.invertActions(actions);
			// Rest between attempts; after the last entry the loop ends with ok still false.
			sleep(
					new Integer(props.getProperty("pulse.wait", "1000"))
				.intValue(),
				button);
			if (!button.active())
			{
				return;
			}
		}
		Log.info("Remote Start OK: " + ok);
		// On success the car is left running; on failure every output this recipe uses is cleared.
		if (ok)
		{
			if (controller.isSimulated())
			{
				controller.setSimulatedCarOn(true);
			}
			// release park and crank
			actions = new int[MrlDash.OUTPUT_COUNT];
			java.util.Arrays.fill(actions, RecipeStep.NO_ACTION);
			actions[parkIndex] = RecipeStep.CLEAR;
			actions[crankIndex] = RecipeStep.CLEAR;
			dash.processActions(actions);

			sleep(1000, button);
			if (!button.active())
			{
				return;
			}
			// toggle the park output: set
			actions = new int[MrlDash.OUTPUT_COUNT];
			java.util.Arrays.fill(actions, RecipeStep.NO_ACTION);
			actions[parkIndex] = RecipeStep.SET;
			dash.processActions(actions);
			sleep(1000, button);
			if (!button.active())
			{
				return;
			}
			// clear
			actions[parkIndex] = RecipeStep.CLEAR;
			dash.processActions(actions);
			sleep(1000, button);
			if (!button.active())
			{
				return;
			}
			// back on
			actions[parkIndex] = RecipeStep.SET;
			dash.processActions(actions);
			sleep(1000, button);
			if (!button.active())
			{
				return;
			}
			// with a positive run time, shut down once it has passed
			int minutesToRun =
				new Integer(props.getProperty("runtime.minutes", "-1"))
				.intValue();
			if (minutesToRun > 0)
			{
				// Minutes become milliseconds in int arithmetic, so 15 waits 900000 ms; values
				// above 35791 overflow the product. The default of -1 skips this block and leaves
				// the car running.
				sleep(minutesToRun * 60000, button);
				if (!button.active())
				{
					return;
				}
				// do the shutdown
				actions = new int[MrlDash.OUTPUT_COUNT];
				java.util.Arrays.fill(actions, RecipeStep.NO_ACTION);
				actions[parkIndex] = RecipeStep.CLEAR;
				actions[acc1Index] = RecipeStep.CLEAR;
				actions[acc2Index] = RecipeStep.CLEAR;
				actions[ignitionIndex] = RecipeStep.CLEAR;
				actions[crankIndex] = RecipeStep.CLEAR;
				dash.processActions(actions);
				if (controller.isSimulated())
				{
					controller.setSimulatedCarOn(false);
				}
			}
		}
		else
		{
			// turn everything off!!!
			actions = new int[MrlDash.OUTPUT_COUNT];
			java.util.Arrays.fill(actions, RecipeStep.NO_ACTION);
			actions[parkIndex] = RecipeStep.CLEAR;
			actions[acc1Index] = RecipeStep.CLEAR;
			actions[acc2Index] = RecipeStep.CLEAR;
			actions[ignitionIndex] = RecipeStep.CLEAR;
			actions[crankIndex] = RecipeStep.CLEAR;
			dash.processActions(actions);
		}
	}

	/**
	 * Rereads the file and, if that fails, returns without touching any output. With a toggle
	 * button it clears park, both accessories and ignition along with crank, and turns the
	 * simulated car off; for other button types only crank is cleared.
	 */
	public void manualEnd()
	{
		Controller controller = dash.getController();
		props = new Properties();

		try (FileInputStream in =
			new FileInputStream("config/recipes/remote_start/remote_start.properties"))
		{
			props.load(in);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}

		int acc1Index = new Integer(props.getProperty("acc1", "0")).intValue();
		int parkIndex = new Integer(props.getProperty("park", "4")).intValue();
		int acc2Index = new Integer(props.getProperty("acc2", "1")).intValue();
		int ignitionIndex =
			new Integer(props.getProperty("ignition", "2")).intValue();
		int crankIndex = new Integer(props.getProperty("crank", "3")).intValue();

		int actions[] = new int[MrlDash.OUTPUT_COUNT];
		java.util.Arrays.fill(actions, RecipeStep.NO_ACTION);

		if (button.getType() == RecipeButton.TOGGLE_BUTTON)
		{
			actions[parkIndex] = RecipeStep.CLEAR;
			actions[acc1Index] = RecipeStep.CLEAR;
			actions[acc2Index] = RecipeStep.CLEAR;
			actions[ignitionIndex] = RecipeStep.CLEAR;
			if (controller.isSimulated())
			{
				controller.setSimulatedCarOn(false);
			}
		}
		actions[crankIndex] = RecipeStep.CLEAR;
		dash.processActions(actions);
	}
	/**
	 * Poll step in milliseconds used by sleep.
	 */
	int recipeDt = 25;

	/**
	 * Waits about time milliseconds in 25 ms steps, rounding up (1000 gives 40 steps, 10 gives
	 * one), and returns false as soon as the button is inactive. A time of zero or less returns
	 * true at once. Exceptions, interrupts included, are printed and the wait goes on.
	 */
	boolean sleep(int time, RecipeButton button)
	{
		for (int i = 0; i < time; i += recipeDt)
		{
			try
			{
				Thread.sleep(recipeDt);
				if (!button.active())
				{
					return false;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return true;
	}
}

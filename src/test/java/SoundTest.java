/*
 * Checks the canvas's delayed, gated and named sound playback, the host's action queue and a
 * looping clip with several voices. Every clip writes its calls into one shared list. Playback and
 * actions happen off the test thread, so each check polls that list through waitFor. waitFor tries
 * up to 1000 times at 5 ms, about five seconds, and returns even if the count was not reached.
 */
import static org.junit.Assert.*;

import java.applet.AudioClip;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SoundTest {
	/** A clip that records its calls, tagged with its name. */
	static class Clip implements AudioClip {
		final List<String> calls;
		final String name;

		Clip(List<String> calls, String name) {
			this.calls = calls;
			this.name = name;
		}

		public synchronized void play() {
			calls.add(name + ".play");
		}

		public synchronized void loop() {
			calls.add(name + ".loop");
		}

		public synchronized void stop() {
			calls.add(name + ".stop");
		}
	}

	/**
	 * A Vector locks on itself, because clips append from the playback thread while the test
	 * thread reads its size and text.
	 */
	private final List<String> calls = new java.util.Vector<String>();
	private final TestHost host = new TestHost();
	private final Canvas canvas = new Canvas(host, 100, 100);
	private final String id = StringTable.get(1);

	/**
	 * If fewer than n calls arrive, this returns after the time limit, and the assert that follows
	 * fails showing the actual list.
	 */
	private void waitFor(int n) throws InterruptedException {
		for (int i = 0; i < 1000 && calls.size() < n; i++)
			Thread.sleep(5);
	}

	@Test
	public void playSoundPlaysAfterItsDelay() throws Exception {
		long start = System.nanoTime();
		canvas.playSound(new Clip(calls, "a"), 1000, id);
		// The list is empty straight after the call, so the play is deferred rather than done
		// inline.
		assertTrue(calls.isEmpty());
		waitFor(1);
		assertEquals("[a.play]", calls.toString());
		// The delay is in milliseconds: at least 1e9 ns must pass between the call and the play.
		assertTrue(System.nanoTime() - start >= 1000000000L);
	}

	@Test
	public void playSoundWithPlaysOnlyWhileTheGateIsOn() throws Exception {
		final AtomicBoolean on = new AtomicBoolean();
		final AtomicInteger reads = new AtomicInteger();
		Checkable gate = new Checkable() {
			public boolean isEnabled() {
				boolean enabled = on.get();
				reads.incrementAndGet();
				return enabled;
			}
		};
		canvas.playSoundWith(new Clip(calls, "off"), 0, id, gate);
		// The test waits until the gate has been read once, so the first clip's check happens
		// while the gate is still off.
		for (int i = 0; i < 1000 && reads.get() == 0; i++)
			Thread.sleep(5);
		on.set(true);
		canvas.playSoundWith(new Clip(calls, "on"), 0, id, gate);
		waitFor(1);
		// Only the clip scheduled after the gate turned on was played.
		assertEquals("[on.play]", calls.toString());
	}

	@Test
	public void playNamedSoundPlaysAtOnceAndClearAudioDropsPending() throws Exception {
		// The 60 s delay keeps this clip pending until playNamedSound plays it at once by its id.
		canvas.playSound(new Clip(calls, "named"), 60000, id);
		canvas.playSound(new Clip(calls, "other"), 5000, StringTable.get(2));
		canvas.playNamedSound(id);
		assertEquals("[named.play]", calls.toString());
		// clearAudio drops the other pending clip, so asking for it by name afterwards plays
		// nothing.
		canvas.clearAudio();
		canvas.playNamedSound(StringTable.get(2));
		assertEquals("[named.play]", calls.toString());
	}

	@Test
	public void aThrowingActionIsLoggedAndTheQueueGoesOn() throws Exception {
		host.scheduleAction(new Action(System.nanoTime(), id) {
			public void execute() {
				throw new IllegalStateException();
			}
		});
		// This action falls due 20 ms (20000000 ns) after the throwing one.
		host.scheduleAction(new Action(System.nanoTime() + 20000000L, id) {
			public void execute() {
				calls.add("second");
			}
		});
		waitFor(1);
		assertEquals("[second]", calls.toString());
		// The thrown exception reaches the host's log as its Throwable argument.
		assertTrue(host.errors.get(0) instanceof IllegalStateException);
	}

	@Test
	public void cancelTasksDropsThePendingActionsOfTheKey() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		// Holds the queue until the cancel is done; the cancelled action falls due before the kept one.
		host.scheduleAction(new Action(System.nanoTime(), StringTable.get(3)) {
			public void execute() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		});
		host.scheduleAction(new Action(System.nanoTime(), id) {
			public void execute() {
				calls.add("cancelled");
			}
		});
		host.scheduleAction(new Action(System.nanoTime(), StringTable.get(2)) {
			public void execute() {
				calls.add("kept");
			}
		});
		// The blocking action still holds the queue, so the cancelled action is removed before it
		// could run.
		host.cancelTasks(id);
		release.countDown();
		waitFor(1);
		assertEquals("[kept]", calls.toString());
	}

	@Test
	public void loopingClipSpreadsPlaysOverItsVoicesAndStopsNewestFirst() {
		String path = StringTable.get(3);
		// v0 comes from loadClip. v1 is the only alternate, so the next loadAlternate call returns
		// null.
		host.clips.put(path, new Clip(calls, "v0"));
		host.alternates.add(new Clip(calls, "v1"));
		// The third voice is missing and is skipped.
		LoopingAudioClip clip = new LoopingAudioClip(path, 3, host);
		clip.play();
		clip.play();
		clip.play();
		clip.play();
		clip.stop();
		clip.stop();
		clip.stop();
		clip.loop();
		clip.stop();
		clip.stopAll();
		// Four plays give three play calls. The three stops end v0 and then v1, newest first.
		// stopAll stops both loaded voices.
		assertEquals("[v0.play, v1.play, v0.play, v0.stop, v1.stop, v0.loop, v0.stop, v0.stop, v1.stop]",
				calls.toString());
	}
}

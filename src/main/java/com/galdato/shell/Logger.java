package com.galdato.shell;

/**
 * The app's logger: the host service creates one and hands it to each of its parts. The parts log
 * through android.util.Log themselves, so it has no members yet.
 */
public class Logger {
}

package edu.soldedor.cs.amoga.mrx.android.helpers;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the results the activities set in test mode, in memory.
 */
public class TestDatabase {

	private static TestDatabase instance;

	private final List<Result> results = new ArrayList<Result>();

	/**
	 * One result an activity has set.
	 */
	private static class Result {
		final String activityName;
		final int resultCode;
		final Intent data;

		Result(String activityName, int resultCode, Intent data) {
			this.activityName = activityName;
			this.resultCode = resultCode;
			this.data = data;
		}
	}

	public static synchronized TestDatabase getInstance() {
		if (instance == null)
			instance = new TestDatabase();
		return instance;
	}

	/**
	 * Records a result; data may be null.
	 */
	public synchronized void addResult(String activityName, int resultCode, Intent data) {
		results.add(new Result(activityName, resultCode, data));
	}
}

package uk.co.beldanor.lib.activities.tasks;

import org.json.JSONObject;

/**
 * Told on the main thread before a task starts and with its server reply (null on failure).
 */
public interface OnTaskExecutionListener {

	void onTaskPreExecute();

	void onTaskPostExecute(JSONObject response);
}

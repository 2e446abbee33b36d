package urlcheck;

import events.Event2;

/**
 * Receives either the outcome of a check or its failure as an Event2.
 */
public interface UrlCheckListener {
	void onResult(Event2 result);
	void onFailure(Event2 failure);
}

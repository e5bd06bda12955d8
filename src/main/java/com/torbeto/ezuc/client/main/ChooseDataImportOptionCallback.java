/*
 * Receives the data-import panels' outcome: a confirmed day count, or cancellation.
 */
package com.torbeto.ezuc.client.main;

public interface ChooseDataImportOptionCallback {
	public void optionConfirmed(long skipDaysCount);
	public void optionCancelBack();
}

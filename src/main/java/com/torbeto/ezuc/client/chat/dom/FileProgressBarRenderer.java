package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;

import javafx.application.Platform;

import org.w3c.dom.Element;

/**
 * Builds or resets the per-packet download progress box. Every element id ends in the packet id,
 * so there is one box per packet.
 */
public class FileProgressBarRenderer {

	public static void render(DomService domService, String packetId,
			String parentElementId, boolean isLeft) throws UCThreadException {

		// DOM changes run only on the JavaFX application thread. Callers on other threads get
		// UCThreadException before anything is touched.
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}

		/* check whether the download progress box already exists */
		Element elem_progressBox = domService.getElementById("downloadProgressBox_" + packetId);
		// A restarted download reuses the existing box instead of adding a second one, so the
		// packet-suffixed ids stay unique.
		if (elem_progressBox != null) {
			/* progress box already exist, make it visible and reset it */
			elem_progressBox.setAttribute("style", "display:;");

			// The style setter above replaced the whole attribute, which drops any earlier
			// display:none. The bar width and the text go back to zero below.
			Element elem_progressPercentBar = domService.getElementById("downloadProgressPercentBar_" + packetId);
			if (elem_progressPercentBar != null) {
				elem_progressPercentBar.setAttribute("style", "width:0px;");
			}

			Element elem_progressPercentText = domService.getElementById("downloadProgressPercentText_" + packetId);
			if (elem_progressPercentText != null) {
				// The old text nodes are removed first so the label shows a single "0%" instead of
				// appending to the previous value.
				DomUtil.cleanTextNodes(elem_progressPercentText);
				elem_progressPercentText.appendChild(domService.createTextNode("0%"));
			}

			return;
			
		} else {
			/* progress box does not exist, we have to create one */
			// the progress box
			elem_progressBox = domService.createElement("div");
			elem_progressBox.setAttribute("id", "downloadProgressBox_" + packetId);

			// the progress bar
			Element elem_progressBar = domService.createElement("div");
			elem_progressBar.setAttribute("id", "downloadProgressBar_" + packetId);
			// isLeft picks the side-specific class, and the same flag decides the child order
			// below.
			if (isLeft) {
				elem_progressBar.setAttribute("class", "downloadProgressBarLeft");
			} else {
				elem_progressBar.setAttribute("class", "downloadProgressBarRight");
			}

			// the progress bar indicates percentage
			Element elem_progressPercentBar = domService.createElement("div");
			elem_progressPercentBar.setAttribute("id", "downloadProgressPercentBar_" + packetId);
			elem_progressPercentBar.setAttribute("class", "downloadProgressPercentBar");
			elem_progressPercentBar.setAttribute("style", "width:0px;"); //initial value

			// the progress bar indicates percentage text
			Element elem_progressPercentText = domService.createElement("label");
			elem_progressPercentText.setAttribute("id", "downloadProgressPercentText_" + packetId);
			elem_progressPercentText.setAttribute("class", "downloadProgressPercentText");
			elem_progressPercentText.appendChild(domService.createTextNode("0%")); // initial value

			// download cancel button
			Element elem_cancelDownload = domService.createElement("img");
			elem_cancelDownload.setAttribute("id", "cancelDownload_" + packetId);
			// The packetId attribute ties a click on this button back to its download.
			elem_cancelDownload.setAttribute("packetId", packetId);
			elem_cancelDownload.setAttribute("class", "cancelDownload");
			elem_cancelDownload.setAttribute("src", MessageResource.cancelDownloadIconURI);
			elem_cancelDownload.setAttribute("command", "cancelDownload");
			domService.addEventListener(elem_cancelDownload, "click");

			// The left side gets bar, text, then cancel button. The right side puts the cancel
			// button first, mirroring the layout.
			if (isLeft) {
				// the progress bar indicates percentage
				elem_progressBar.appendChild(elem_progressPercentBar);

				// append the progress bar into progress box
				elem_progressBox.appendChild(elem_progressBar);

				// append the progress text
				elem_progressBox.appendChild(elem_progressPercentText);

				// append the cancel button
				elem_progressBox.appendChild(elem_cancelDownload);

			} else {
				// append the cancel button
				elem_progressBox.appendChild(elem_cancelDownload);

				// the progress bar indicates percentage
				elem_progressBar.appendChild(elem_progressPercentBar);

				// append the progress bar into progress box
				elem_progressBox.appendChild(elem_progressBar);

				// append the progress text
				elem_progressBox.appendChild(elem_progressPercentText);
			}

			//append the progress box
			Element elem_messageInfo = domService.getElementById(parentElementId);
			// parentElementId must name an element already in the document. The box becomes its
			// last child.
			elem_messageInfo.appendChild(elem_progressBox);
		}
	}
}

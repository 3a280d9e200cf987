/*
 * Adds a list of orphan annotations to FeedsModel and announces each replacement with an
 * "orphanListUpdated" event.
 */
package com.tordenex.reader.feeds.model;

import java.io.Serializable;
import java.util.ArrayList;

import com.tordenex.reader.annotation.feeds.AnnotationModel;

public class OrphanFeedsModel extends FeedsModel implements Serializable{

		private ArrayList<AnnotationModel> orphans;
		
		public ArrayList<AnnotationModel> getOrphans() {
			return orphans;
		}
		
		public void setOrphans(ArrayList<AnnotationModel> orphans) {
			this.orphans = orphans;
			// The event carries no data, so observers must read getOrphans.
			notifyChange("orphanListUpdated", null);
		}
		
}

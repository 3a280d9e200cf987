/*
 * A book record for the bookshelf, with its metadata, subscriptions, table of contents,
 * highlights, glossary, enrichment items and sharing groups. populateFromJson merges a JSON object
 * into the fields, and toJsonString writes a subset of them back out. The parse methods each take
 * a JSON string or array and rebuild one list, and parseToc and populateEnrichment then tell
 * Observable observers through notifyChange. Sharing groups are split by parseGroups into owner,
 * public, member, active and pending sets. groupsJson is a JSONArray that holds Group objects
 * rather than JSON, and every reader casts its elements back to Group.
 */
package com.tordenex.bookshelf.model;

import android.util.Log;

import com.taldatra.util.SerializableJsonArray;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.bookshelf.ChapterItem;
import com.tordenex.main.bookshelf.ContentItem;
import com.tordenex.overview.FilterState;

import app.core.event.AppEvent;
import app.download2.AppConstants;
import app.bookshelf.data.model.Highlight;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Observable so views can observe it, and is Serializable, so the transient fields
 * groupsJson and settings are not restored after deserialization.
 */
public class Book extends Observable implements Serializable{
	private String bookId;
	private String title = "";
	private String cover = "";
	private String isbn = "";
	private String expiry;
	private String publisher;
	private String copyright;
	private String description;
	private String category;
	private String author;
	private boolean offline;
	private boolean synced;
	private int readingProgress;
	private Boolean autoDownload;
	private String type = "";
	private int bookReadStatus;
	
	private String revokeMessage = "";
	/**
	 * Both oldVersion and version start at "1.0.0", and populateFromJson falls back to that value
	 * when "version" is present but empty.
	 */
	private String oldVersion = "1.0.0";
	private int bookStatus;
	/**
	 * Stays -1 unless the JSON supplies "updateRequiredOnType" or the setter is called.
	 */
	private int updateRequiredOnType = -1;
	private String version = "1.0.0";
	private String lastSyncTime = "0";
	/**
	 * Counts pending invitations: parseGroups(…, true) sets it to 0 and adds one per pending group
	 * that is neither private nor public, and removePendingMember subtracts one per removal.
	 */
	private int pendingInvites;  
	private JSONArray assessmentsJson;
	private int pageCount;
	private int detailStatus;
	private int saveSyncStatus;
	private int downloadStatus;
	private int searchDbDownloadStatus;
	private long fileSize;
	private int versionCode;
	/**
	 * Null means the JSON never gave a value, and toJsonString writes the key only when this is
	 * non-null.
	 */
	private  Boolean requireCustomSelection = null;
	private long lastOpenedTime;
	private long lastUpdatedTime;
	private long lastSaveTime;
	private boolean searchDbEncrypted;	
	private boolean glossaryDefined = true;
	private boolean enrichmentSecured;
	private boolean groupSuppression;
	private boolean ttsEnabled;
	private boolean published = true;
	private JSONArray linkedItems;
	/**
	 * Starts as an empty array, so toJsonString emits [] when no mapping was ever supplied.
	 */
	private JSONArray chaptersAssessmentMapping = new JSONArray();
	private String srcUrl;
    private String packageDocPath;
    private String groups;
    private FilterState overview;
    private String downloadUrl;
    private String encryptionKey;
    private String opcrUrl = "";
	private String userState ="";
	private String attemptId;
	private ArrayList<Subscription> subscriptions;
	/**
	 * Holds Group instances, not JSONObjects: it is filled by parseGroups(…, false) and addMember
	 * and read by casting each element to Group. Being transient, it is null after deserialization
	 * until groups are parsed again.
	 */
	private transient JSONArray groupsJson;
	private final String schemaVersion = "1.0.0";
	/**
	 * Entries are the other Book type from com.tordenex.main.bookshelf, built by parseToc.
	 */
	private final ArrayList<com.tordenex.main.bookshelf.Book> tocEntries;
	private Group publicMember;
	private Group owner;
	private ArrayList<Group> members;
	private ArrayList<Group> pendingMembers;
	private ArrayList<Group> activeMembers;
	private ArrayList<ContentItem> enrichmentItems;
	private final ArrayList<ChapterItem> glossaryEntries;	
	private transient JSONObject settings;
	private String remarks = "";
	public ArrayList<Highlight> highlights;
	
	ArrayList<String> tags = new ArrayList<String>();

	
	/**
	 * Only the four lists are created here; subscriptions, members, pendingMembers and
	 * activeMembers stay null until the matching parse or add method runs.
	 */
	public Book() {
		enrichmentItems = new ArrayList<ContentItem>();
		glossaryEntries = new ArrayList<ChapterItem>();
		tocEntries = new ArrayList<com.tordenex.main.bookshelf.Book>();
		highlights = new ArrayList<Highlight>();
	}

	/**
	 * Replaces the whole subscription list, and each entry gets the same tpSubscriptionId passed
	 * in by populateFromJson.
	 */
	private void parseSubscriptions(final JSONArray data, final String tpSubscriptionId) {		
		subscriptions = new ArrayList<Subscription>();
		JSONObject entry = null;
		for (int i = 0; i < data.length(); i++) {
			try {
				entry = data.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Subscription subscription = new Subscription();
			subscription.populate(entry, tpSubscriptionId);
			subscriptions.add(subscription);
		}		
	}
	
	/**
	 * Returns the first subscription whose type equals the argument. An exception thrown while
	 * checking an entry is printed and the search moves on, and the result is null when the list
	 * was never parsed or nothing matches.
	 */
	public Subscription findSubscription(String type) {
		if (subscriptions == null)
			return null;
		Subscription subscription = null;
		for (int i=0; i < subscriptions.size() ; i++) {
			try {
				subscription = subscriptions.get(i);
				if (subscription.getType().equals(type)) {
					return subscription;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return null;		
	}

	/**
	 * Returns the first non-blank third-party id. If there is none, it returns the last value it
	 * examined, so ids [null, " "] give " ". An empty list gives null.
	 */
	public String getSubscriptionTpId() {
		if (subscriptions == null)
			return null;		
		String tpSubscriptionId = null;
		Subscription subscription = null;
		for(int i=0; i < subscriptions.size(); i++) {
			subscription = subscriptions.get(i); 
			tpSubscriptionId = subscription.getTpSubscriptionId();
			if (tpSubscriptionId != null && tpSubscriptionId.trim().length() > 0) {
				return tpSubscriptionId;
			} 
		}
		
		return tpSubscriptionId;
	}
	
	public ArrayList<Subscription> getSubscriptions() {
		return subscriptions;
	}
	
	/**
	 * Has three results: null when subscriptions were never parsed, true when some subscription
	 * has type "portal", sample set and status "active", otherwise false.
	 */
	public Boolean hasPortalAccess() {
		if (subscriptions == null)
			return null;
		Subscription subscription = null;
		for(int i = 0 ; i < subscriptions.size() ; i++){
			try {
				subscription = subscriptions.get(i);
				if (subscription.getType().equals("portal") && subscription.getSample() && subscription.getStatus().equals("active")) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return false;
	}
	
	/**
	 * Includes every subscription through toJsonWithTpId; toJsonString uses this for its
	 * "subscriptions" key.
	 */
	public JSONArray getSubscriptionsAsJson() {
		JSONArray arrSubscriptions = new JSONArray();
		if (subscriptions != null) {
			for (int i = 0; i < subscriptions.size(); i++) {
				arrSubscriptions.put(((Subscription)subscriptions.get(i)).toJsonWithTpId());
			}
		}
		return arrSubscriptions;
	}
	
	/**
	 * Skips subscriptions that canShareToServer rejects and keeps the rest, and includeAll is
	 * passed on to each toJson.
	 */
	public JSONArray getSubscriptionsJson(boolean includeAll) {
		Subscription subscription = null;
		JSONArray arrSubscriptions = new JSONArray();
		if (subscriptions != null) {
			for (int i = 0; i < subscriptions.size(); i++) {
				subscription = subscriptions.get(i);
				if (subscription.canShareToServer())
					arrSubscriptions.put(subscription.toJson(includeAll));
			}
		}
		return arrSubscriptions;
	}
	
	// Returns null as soon as one subscription is not valid.
	public JSONArray getActiveSubscriptionsJson(boolean includeAll) {
		// Unlike getSubscriptionsJson, one unsharable entry discards the whole result; an unparsed
		// or empty list gives an empty array.
		Subscription subscription = null;
		JSONArray arrSubscriptions = new JSONArray();
		if (subscriptions != null) {
			for (int i = 0; i < subscriptions.size(); i++) {
				subscription = subscriptions.get(i);
				if (!subscription.canShareToServer())
					return null;
				arrSubscriptions.put(subscription.toJson(includeAll));
			}
		}
		return arrSubscriptions;
	}
	
	/**
	 * The list is cleared before parsing, so malformed input leaves it empty, or holding only the
	 * entries parsed before the error. In that case no event is sent.
	 */
	public void parseToc(String tocData) {
		tocEntries.clear();
		JSONArray data = null;
		try {
			data = new JSONArray(tocData);

			for (int i = 0; i < data.length(); i++) {		
				com.tordenex.main.bookshelf.Book toc = new com.tordenex.main.bookshelf.Book();
				toc.parse(data.getJSONObject(i));
				tocEntries.add(toc);
			} 
			// Observers get "tocDataPopulated" only after every entry has parsed.
			notifyChange("tocDataPopulated", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	public ArrayList<com.tordenex.main.bookshelf.Book> getTocEntries() {
		return tocEntries;
	}
	
	/**
	 * Linear search by id; id must be non-null because equals is called on it.
	 */
	public com.tordenex.main.bookshelf.Book findTocEntry(String id) {
		int size = tocEntries.size();
		for (int i = 0; i < size; i++) {
			com.tordenex.main.bookshelf.Book toc = tocEntries.get(i);
			if (id.equals(toc.getId()))
				return toc;
		}
		return null;
	}
	
	/**
	 * The list is cleared first. Each item has its own try, so one bad highlight is skipped and
	 * the rest are kept, while an unparseable array leaves the list empty.
	 */
	public void parseHighlights(String data) {
		highlights.clear();
		JSONArray arr = null;
		try {
			arr = new JSONArray(data);
			for (Integer i = 0; i< arr.length(); i++){
				try {
					Highlight item = new Highlight();
					item.populate(arr.getJSONObject(i));
					highlights.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}				
	}
	
	public ArrayList<Highlight> getHighlights() {
		return highlights;
	}
	
	public JSONArray getHighlightsJson(Boolean includeAll) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < highlights.size(); i++) {
			arr.put(highlights.get(i).toJson(includeAll));
		}
		return arr;
	}
	
	/**
	 * Adds the highlight only when no existing one has the same "id". It returns false for a
	 * duplicate, for a missing "id" or for text that is not JSON.
	 */
	public boolean addHighlight(String highlightData) {
		JSONObject data = null;
		try {
			data = new JSONObject(highlightData);
			if (findHighlight(data.getString("id")) == null) {
				Highlight item = new Highlight();
				item.populate(data);
				highlights.add(item);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Matches on exact id equality and returns the first hit.
	 */
	private Highlight findHighlight(String segmentId) {
		ArrayList<Highlight> h = getHighlights();
		if (h != null) {
			for (int i = 0; i < h.size(); i++) {
				Highlight highlight = h.get(i);
				if (highlight.getId().equals(segmentId))
					return highlight;
			}
		}
		return null;
	}
	
	/**
	 * Only keys present in json overwrite fields; absent keys keep their current values, so
	 * repeated calls merge data. A missing "id", or any value of the wrong type, throws
	 * JSONException and stops parsing at that key, so fields set before it stay assigned and later
	 * ones stay unchanged. The enrichmentSecured argument is used only when "isEnrichmentSecured"
	 * is absent.
	 */
	public void populateFromJson(JSONObject json, boolean enrichmentSecured) {

		try {
			bookId = json.getString("id");
			if (json.has("title"))
				title = json.getString("title");
			// The cover is taken only while the current cover is empty, so a value from setCover
			// or an earlier parse is kept.
			if (json.has("cover")) {
				if (cover.equals(""))
					cover = json.getString("cover");
			}
			if (json.has("isbn"))
				isbn = json.getString("isbn");
			if (json.has("author"))
				author = json.getString("author");
			if (json.has("expiry"))
				expiry = json.getString("expiry");
			if (json.has("publisher"))
				publisher = json.getString("publisher");
			if (json.has("copyright"))
				copyright = json.getString("copyright");
			// The value under AppConstants.pagesKey is stored in versionCode, not pageCount.
			if (json.has(AppConstants.pagesKey))
				versionCode = json.getInt(AppConstants.pagesKey);
			if (json.has("description"))
				description = json.getString("description");
			if (json.has("src_url"))
				srcUrl = json.getString("src_url");
			if (json.has("requireCustomSelection"))
				requireCustomSelection = json.getBoolean("requireCustomSelection");
            if (json.has("package_doc_path")) {
            	String value = json.getString("package_doc_path");
            	// Forces a leading slash: "books/pkg.opf" becomes "/books/pkg.opf", "/a" is kept
            	// as is, and "" becomes "/".
            	packageDocPath = (value.indexOf("/") != 0) ? "/" + value : value;
            }
            if (json.has("download_url"))
            	downloadUrl = json.getString("download_url");
            Log.d("JSLog", "value ---  "+json.isNull("encryptionKey"));
            // The isNull check keeps an explicit JSON null from replacing the stored key.
            if (json.has("encryptionKey") && !json.isNull("encryptionKey"))
            	encryptionKey = json.getString("encryptionKey");
            
            if (json.has(AppConstants.sharedKey))
            	groups = json.getString(AppConstants.sharedKey);
            if (json.has("opcr_url"))
            	opcrUrl = json.getString("opcr_url");
			// A non-empty "groups" string is parsed in non-pending mode, which resets groupsJson,
			// members and activeMembers.
			if (json.has("groups")) {
				String groupData = json.getString("groups");
				if (!groupData.equals(""))
					parseGroups(groupData, false);
			}

			if (json.has("downloadStatus"))
				downloadStatus = json.getInt("downloadStatus");
			if (json.has("searchDBDownloadStatus"))			
				searchDbDownloadStatus = json.getInt("searchDBDownloadStatus");

			if (json.has("bookReadStatus"))
				bookReadStatus = json.getInt("bookReadStatus");
			if (json.has("lastSyncTime"))
				lastSyncTime = json.getString("lastSyncTime");
			if (json.has("isBookDetailPopulated"))
				detailStatus = json.getInt("isBookDetailPopulated");
			if (json.has("isSaveSyncPopulated"))
				saveSyncStatus = json.getInt("isSaveSyncPopulated");
			// Present and non-empty is copied, present but empty becomes "1.0.0", and absent
			// leaves version unchanged.
			if (json.has("version") && !json.getString("version").equals(""))
				version = json.getString("version");
			else if (json.has("version"))
				version = "1.0.0";			
			if (json.has("oldVersion"))
				oldVersion = json.getString("oldVersion");
			if (json.has("updateRequiredOnType"))
				updateRequiredOnType = json.getInt("updateRequiredOnType");
			// Subscriptions are parsed only while the list is null or empty, so a later call
			// cannot replace a list that already has entries.
			if (subscriptions == null || subscriptions.size() < 1) {
				if (json.has("subscriptions")) {
					parseSubscriptions(json.getJSONArray("subscriptions"), 
							json.has("tpSubscriptionId") ? json.getString("tpSubscriptionId") : null);
				}
			}
			if (json.has("revokeMessage"))
				revokeMessage = json.getString("revokeMessage");
			if (json.has("glossaryDefined"))
				glossaryDefined = json.getBoolean("glossaryDefined");			 
			if (json.has("bookStatus")) {
				// Has its own try, so a non-integer "bookStatus" is logged and parsing goes on,
				// unlike the other keys.
				try {
					bookStatus = json.getInt("bookStatus");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (json.has("pendingInvites"))
				pendingInvites = json.getInt("pendingInvites");			
			if (json.has("isSearchDBEncrypted"))
				searchDbEncrypted = json.getBoolean("isSearchDBEncrypted");

			if (json.has("isEnrichmentSecured"))
				this.enrichmentSecured = json.getBoolean("isEnrichmentSecured");
			else
				this.enrichmentSecured = enrichmentSecured;
			
			if (json.has("groupSuppression"))
				groupSuppression = json.getBoolean("groupSuppression");			
			
			if (json.has("ttsEnabled"))
				ttsEnabled = json.getBoolean("ttsEnabled");
			
			if (json.has("settings")) {
				settings = json.getJSONObject("settings");
			}
			if (json.has("isPublished"))
				published = json.getBoolean("isPublished");
			if(json.has("type"))
				this.type=json.getString("type");
			
			if(json.has(AppConstants.courseCodeKey))
				this.category=json.getString(AppConstants.courseCodeKey);
			if(json.has("chaptersAssessmentMapping"))
				this.chaptersAssessmentMapping=json.getJSONArray("chaptersAssessmentMapping");
			if(json.has("userState")) {
				// Needs an object with both "state" and "attemptId". If "attemptId" is missing,
				// userState is already updated when the exception ends the parse.
				userState= json.getJSONObject("userState").getString("state");
				attemptId=json.getJSONObject("userState").getString("attemptId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a subset of the fields; category, type, userState, settings and highlights are not
	 * written. bookBaseUrl is prefixed to the stored cover and written as "src_url", and the
	 * stored srcUrl goes out as "web_src_url". Both catches print the error and return whatever
	 * keys were put so far.
	 */
	public String toJsonString(String bookBaseUrl, boolean isOpcrLocal) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", bookId);
			json.put("title", title);
			json.put("cover", bookBaseUrl + cover);
			json.put("isbn", isbn);
			json.put("author", author);
			json.put("expiry", expiry);
			json.put("publisher", publisher);
			json.put("copyright", copyright);
			json.put("description", description);
			json.put("src_url", bookBaseUrl);
			json.put("web_src_url", srcUrl);
			json.put("package_doc_path", packageDocPath);
			json.put("download_url", downloadUrl);
			json.put("encryptionKey", encryptionKey);
            json.put(AppConstants.sharedKey, groups);
            if (requireCustomSelection != null)
            	json.put("requireCustomSelection", requireCustomSelection);
            // For a local OPCR the stored opcrUrl is replaced by bookBaseUrl plus "/".
            if (isOpcrLocal)
            	json.put("opcr_url", bookBaseUrl + "/");
            else
            	json.put("opcr_url", opcrUrl);
            json.put("searchDBDownloadStatus", searchDbDownloadStatus);
		
            JSONArray arrGroups = new JSONArray();
			// Groups are listed only once parseGroups(…, false) or addMember has
			// run.
			if (groupsJson != null && groupsJson.length() > 0) { 
				for (int i = 0; i < groupsJson.length(); i++) {
					// The cast works because groupsJson holds Group objects. Each one is turned
					// into its JSON form here, so the output holds only JSON.
					arrGroups.put(((Group)groupsJson.get(i)).toJson());
				}
			}
			json.put("groups", new SerializableJsonArray(arrGroups).getArray());
			json.put("downloadStatus", downloadStatus);
			json.put("bookReadStatus", bookReadStatus);
			json.put("bookStatus", bookStatus);
			json.put("version", version);
			json.put("oldVersion", oldVersion);
			json.put("subscriptions", getSubscriptionsAsJson());
			json.put("glossaryDefined", glossaryDefined);
			json.put("pendingInvites", pendingInvites);  
			json.put("isSearchDBEncrypted", searchDbEncrypted);
			json.put("isPublished", published);
			
			json.put("groupSuppression", groupSuppression);
			json.put("ttsEnabled", ttsEnabled);
			json.put("chaptersAssessmentMapping",chaptersAssessmentMapping);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return json.toString();
	}
	
	/**
	 * Same clear-then-parse pattern as parseToc, but it sends no event.
	 */
	public void parseGlossary(String glossaryData) {
		glossaryEntries.clear();
		JSONArray data = null;
		try {
			data = new JSONArray(glossaryData);

			for (int i = 0; i < data.length(); i++) {		
			    ChapterItem entry = new ChapterItem();
			    entry.parse(data.getJSONObject(i));
				glossaryEntries.add(entry);
			}		    
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches the glossary entry id case-insensitively and returns the first hit.
	 */
	public ChapterItem findGlossaryEntry(String term) {
		int size = glossaryEntries.size();
		for (int i = 0; i < size; i++) {
			ChapterItem entry = glossaryEntries.get(i);
			if (entry.getId().equalsIgnoreCase(term))
				return entry;
		}
		return null;
	}
	
	/**
	 * Rebuilds the enrichment list. Each item is tagged with mobileBaseUrl as its book id and with
	 * this book's isbn, so isbn should be populated first. The distinct types of top-level items
	 * are collected, sorted and handed to the overview filter state. That step and the
	 * "enrichmentDataPopulated" event run even after a JSON error, using the items gathered so
	 * far.
	 */
	public void populateEnrichment(JSONArray data, String mobileBaseUrl, boolean includeOverview) {
		ArrayList<String> types = new ArrayList<String>();
		this.enrichmentItems.clear();
		JSONArray resp = null;
		try {					
			SerializableJsonArray sjArray = new SerializableJsonArray(data);
			resp = sjArray.getArray();										
			for (int i=0;i<resp.length();i++) {				
				ContentItem item = new ContentItem();
				item.populate(resp.getJSONObject(i), includeOverview);
				item.setBookId(mobileBaseUrl);
				item.setIsbn(isbn);
				enrichmentItems.add(item);
				String itemType = item.getType();
		         // Third-party videos are grouped under "video" for the type filter.
		         if (item.getSubType().equals("thirdpartyvideo")) 
			        itemType = "video"; 					
				 // Only level-0 items add a type, and each type is recorded once.
				 if (!types.contains(itemType)  && item.getLevel() == 0) {
					 types.add(itemType);
				 }
			}
		}
		catch(JSONException  e) {
			e.printStackTrace();
		}				
		this.sortEnrichmentTypes(types);
		this.getOverview().setEnrichmentSelection(types);	
		this.notifyChange("enrichmentDataPopulated", "");						
	}
	
	/**
	 * Case-insensitive id search over enrichment items.
	 */
	public ContentItem findEnrichmentItem(String id) {
		int size = enrichmentItems.size();
		for (int i = 0; i < size; i++) {
			ContentItem item = enrichmentItems.get(i);
			if (item.getId().equalsIgnoreCase(id))
				return item;
		}
		return null;
	}
	
	// Moves the known types to the front in this fixed order.
	private void sortEnrichmentTypes(ArrayList<String> data) {
		ArrayList<String> mySortOrder = new ArrayList<String>();
		mySortOrder.add("image");
		mySortOrder.add("gallery");
		mySortOrder.add("video");
		mySortOrder.add("audio");
		mySortOrder.add("tip");
		mySortOrder.add("file");
		mySortOrder.add("html");
		// index marks the next slot at the front. For example, [html, quiz, image] becomes [image,
		// html, quiz]: image moves to slot 0, then html to slot 1, and unknown types keep their
		// relative order after the known ones.
		int index = 0; 
		for (String myString: mySortOrder) {
		    if (data.contains(myString)) {
		        data.remove(myString);
		        data.add(index, myString);
		        index++;
		    }
		}		
	}
	
	/**
	 * In non-pending mode this rebuilds groupsJson, members and activeMembers; in pending mode it
	 * resets only pendingInvites and pendingMembers. A private group becomes the owner and a
	 * public group the publicMember, and every other type goes to members or pendingMembers. It
	 * returns the parsed array as text, or "" on a parse error, after the lists have already been
	 * reset.
	 */
	public String parseGroups(String data, boolean statusPending) {
		JSONArray arr;
		
		if (!statusPending) {
			groupsJson = new JSONArray();
			members = new ArrayList<Group>(); 
			activeMembers = new ArrayList<Group>();
		} else {
			pendingInvites = 0;
			pendingMembers = new ArrayList<Group>();
		}
		try {
			arr = new JSONArray(data);
			SerializableJsonArray sjArray = new SerializableJsonArray(arr); 
			arr = sjArray.getArray();
			
			for (int i = 0; i < arr.length(); i++) {				
				JSONObject groupJson = arr.getJSONObject(i);
				if (statusPending) {
					// The flag is injected into the JSON before populate, so the Group reads
					// itself as pending.
					groupJson.put("hasStatusPending", true);
				}
				Group group = new Group();
				group.populate(groupJson);
				// A group is active when the current bookshelf id is among its owners.
				group.setActive(isCurrentMember(group));
				String groupType = group.getGroupType();
				// groupsJson takes every non-pending group, private and public ones included,
				// while members below gets only the other types.
				if (!statusPending && !group.hasStatusPending())
					groupsJson.put(group);
				if (groupType.equals("private")) {
					setOwner(group);	
				} else if (groupType.equals("public")){
					setPublicMember(group);
				} else {
					if (!statusPending) {
						if (!group.hasStatusPending()) {
							members.add(group);
							addToActiveMembers(group);
						}
					} else {
						pendingInvites ++;
						pendingMembers.add(group);
					}					
				}
			}
			return arr.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}		
	}
	
	/**
	 * Non-pending groups from groupsJson come first, followed by the pending members, all as JSON.
	 */
	public JSONArray getMemberGroupsJson() {
		JSONArray arr = new JSONArray();				
		
		for (int i = 0; groupsJson != null && i < groupsJson.length(); i++) {
			Group group;
			group = (Group )groupsJson.opt(i);
			arr.put(group.toJson());
		}
		
		if (pendingMembers != null) {
			for (int i = 0; i < pendingMembers.size(); i++) {
				Group memberGroup = pendingMembers.get(i); 
				arr.put(memberGroup.toJson());
			}
		}
		return arr;		
	}
	
	/**
	 * Collects the ids of the groups in groupsJson only; pending members are not included.
	 */
	public JSONArray getMemberIds() {
		JSONArray arr = new JSONArray();				
		Group group = null;
		
		for (int i = 0; groupsJson != null && i < groupsJson.length(); i++) {
			try {
				group = (Group )groupsJson.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			arr.put(group.getId());
		}
		return arr;
	}
	
	/**
	 * Same groups as getMemberIds, but as a list of JSONObjects.
	 */
	public ArrayList<JSONObject> getMemberJsonObjects() {
		JSONArray _groups = groupsJson;
		ArrayList<JSONObject> items = new ArrayList<JSONObject>(); 
				
		Group group = null;
		for (int i = 0; _groups != null && i < _groups.length(); i++) {
			try {
				group = (Group )_groups.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			items.add(group.toJson());
		}
		return items;
	}
	
	/**
	 * True when any owner id equals AppGlobals.currentBookshelfId; malformed owner entries are
	 * logged and skipped.
	 */
	private boolean isCurrentMember(Group group) {
		JSONArray owners = group.getOwners();
		for (int i =0; i < owners.length(); i++) {
			try {
				if(owners.getJSONObject(i).getString("id").equals(AppGlobals.currentBookshelfId))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}				
		return false;
	}
	
	/**
	 * Uses the same owner test as isCurrentMember, and return makes sure a group is added at most
	 * once.
	 */
	private void addToActiveMembers(Group group) {
		JSONArray owners = group.getOwners();
		for (int i =0; i < owners.length(); i++) {
			try 
			{
				if(((JSONObject) owners.get(i)).getString("id").equals(AppGlobals.currentBookshelfId)) {
					activeMembers.add(group);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}				
	}
	
	public Boolean isPublished() {
		return published;
	}
	
	public void setAssessmentsJson(JSONArray jsonArray) {
		this.assessmentsJson=jsonArray;
	}
	
	public JSONArray getAssessmentsJson() {
		return assessmentsJson;
	}
	
	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public ArrayList<ContentItem> getEnrichmentItems() {
		return enrichmentItems;
	}

	public ArrayList<ChapterItem> getGlossaryEntries() {
		return glossaryEntries;
	}
	
	public String getIsbn() {
		return isbn;
	}
	
	public JSONArray getLinkedItems() {
		return linkedItems;
	}
	
	public void setChaptersAssessmentMapping(JSONArray mapping) {
		
		this.chaptersAssessmentMapping=mapping;
	}
	
	public JSONArray getChaptersAssessmentMapping() {
		return chaptersAssessmentMapping;
	}
	public Boolean getAutoDownload() {
		return autoDownload;
	}

	public int getDetailStatus() {
		return detailStatus;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public long getFileSize() {
		return fileSize;
	}

	public ArrayList<Group> getMembers() {
		return members;
	}
	
	public ArrayList<Group> getPendingMembers() {
		return pendingMembers;
	}

	public ArrayList<Group> getActiveMembers() {
		return activeMembers;
	}
	
	public String getOldVersion() {
		return oldVersion;
	}

	public void setOldVersion(String oldVersion) {
		this.oldVersion = oldVersion;
	}

	public Group getOwnerMember() {
		return owner;
	}

	public void setPendingInvites(int pendingInvites) {
		this.pendingInvites = pendingInvites;
	}

	public int getPendingInvites() {
		return pendingInvites;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getPackageDocPath() {
		return packageDocPath;
	}

	public int getUpdateRequiredOnType() {
		return updateRequiredOnType;
	}

	public void setUpdateRequiredOnType(int updateRequiredOnType) {
		this.updateRequiredOnType = updateRequiredOnType;
	}

	public String getRevokeMessage() {
		return revokeMessage;
	}	
	
	public Boolean getRequireCustomSelection() {
		return requireCustomSelection;
	}
	
	public JSONObject getSettings() {
		return settings;
	}
	
	public void setSettings(JSONObject settings) {
		this.settings = settings;
	}

	public Group getPublicMember() {
		return publicMember;
	}

	public int getSaveSyncStatus() {
		return saveSyncStatus;
	}

	public int getSearchDbDownloadStatus() {
		return searchDbDownloadStatus;
	}

	public void setSearchDbDownloadStatus(int searchDbDownloadStatus) {
		this.searchDbDownloadStatus = searchDbDownloadStatus;
	}

	public String getSrcUrl() {
		return srcUrl;
	}

	public String getCategory() {
		return category;
	}

	public int getBookStatus() {
		return bookStatus;
	}

	public long getLastOpenedTime() {
		return lastOpenedTime;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public boolean isGlossaryDefined() {
		return glossaryDefined;
	}

	public String getTitle() {
		return title;
	}

	public String getCover() {
		return cover;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getCopyright() {
		return copyright;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return this.author;
	}

	public int getReadingProgress() {
		return this.readingProgress;
	}
	
	public boolean isEnrichmentSecured() {
		return enrichmentSecured;
	}

	public String getType() {
		return this.type;
	}
	
	public String getVersion() {
		return version;
	}
	
	public JSONArray getGroupsJson() {

		return groupsJson;
	}

	public String getGroups() {
		return groups;
	}

	public String getLastSyncTime() {
		return lastSyncTime;
	}

	public long getLastSaveTime() {
		return lastSaveTime;
	}

	public boolean isSynced() {
		return synced;
	}

	public int getBookReadStatus() {
		return bookReadStatus;
	}

	public String getOpcrUrl() {
		return opcrUrl;
	}

	public boolean isOffline() {
		return offline;
	}

	public String getAttemptId() {
		return this.attemptId;
	}


	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public void setSaveSyncStatus(int saveSyncStatus) {
		this.saveSyncStatus = saveSyncStatus;
	}

	public void setGroups(String groups) {
		this.groups = groups;
	}
	
	public void setLastSyncTime(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public void setLastSaveTime(long lastSaveTime) {
		this.lastSaveTime = lastSaveTime;
	}

	/**
	 * setChanged is required because Observable sends nothing unless its changed flag is set.
	 * Observers receive an AppEvent that carries the name and the value.
	 */
	public void notifyChange(String name, Object value) {
		AppEvent evt = new AppEvent(name, value);
		setChanged();
	    notifyObservers(evt);
	    clearChanged();		
	}

	public boolean isTtsEnabled() {
		return ttsEnabled;
	}

	public boolean isSearchDbEncrypted() {
		return searchDbEncrypted;
	}
	
	public String getUserState() {
		return userState;
	}
	
	public boolean isGroupSuppression() {
		return groupSuppression;
	}

	public void setPublicMember(Group group) {
		this.publicMember = group;
	}

	public void setOwner(Group group) {		
		owner = group;
	}
	
	/**
	 * Creates the lists when needed and appends to members and groupsJson without a duplicate
	 * check. activeMembers is not updated.
	 */
	public void addMember(Group group) {
		if (members == null)
			members = new ArrayList<Group>();
		
		if (groupsJson == null)
			groupsJson = new JSONArray();
		
		this.members.add(group);		
		this.groupsJson.put(group);				
	}
	
	/**
	 * Expects members to exist, so parseGroups or addMember must have run. The first member with
	 * the id is removed, and every entry with that id is dropped from groupsJson.
	 */
	public boolean removeMember(String groupId) {
		if(groupId == null || groupId.trim().length() == 0)
			return false;
		for (int i=0; i < members.size(); i++) {
			Group item = (Group)members.get(i);
			if( item.getId().equals(groupId)) {
				members.remove(item);
				removeFromGroupsJson(item);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Accepting clears the pending flag and moves the group through addMember. Accepting or
	 * declining, the group leaves the pending list and pendingInvites goes down by one.
	 */
	public boolean removePendingMember(String groupId, boolean accepted) {
		if(pendingMembers == null)
			return false;
		if(groupId == null || groupId.trim().length() == 0)
			return false;
		Group item = null;
		for (int i=0; i < pendingMembers.size(); i++) {
			item = (Group )pendingMembers.get(i);
			if( item.getId().equals(groupId)) {
				if (accepted) {
					item.setStatusPending(false);
					addMember(item);
				} 
				pendingMembers.remove(item);
				pendingInvites --;
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces groupsJson with a new array that leaves out every group sharing the member's id.
	 */
	private void removeFromGroupsJson(Group member) {
		JSONArray arr = new JSONArray();
		Group group;
		for (int i =0; groupsJson != null && i < groupsJson.length(); i++) {
			group = (Group )groupsJson.opt(i);
			if (!group.getId().equals(member.getId()))
				arr.put(group);
		}
		groupsJson = arr;
		
	}
	public void setAutoDownload(Boolean autoDownload) {
		this.autoDownload = autoDownload;
	}

	public void setLinkedItems(JSONArray linkedItems) {
		this.linkedItems=linkedItems;
	}
	
	/**
	 * Created on first access, so populateEnrichment can always set the enrichment selection on
	 * it.
	 */
	public FilterState getOverview() {
		if(overview==null){
			overview =new FilterState();
		}
		return overview;
	}
	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
public void setUserState(String userState) {
		
		this.userState = userState;
	}
	
	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setDetailStatus(int detailStatus) {
		this.detailStatus  = detailStatus;
	}

	public void setPageCount(int int1) {
		this.pageCount  = int1;
	}

	public void setLastUpdatedTime(long l) {
		this.lastUpdatedTime = l;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setLastOpenedTime(long l) {
		this.lastOpenedTime = l;
	}

	public void setReadingProgress(int readingProgress) {
		this.readingProgress = readingProgress;
	}

	public void setBookReadStatus(int bookReadStatus) {
		this.bookReadStatus = bookReadStatus;
	}
}

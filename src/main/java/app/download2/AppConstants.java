package app.download2;

/**
 * Keys, extensions and fixed values shared across the app. All fields are static; sharedKey is
 * set again at start from R.string.lastReadLocation (OpenPageApplication.onCreate).
 */
public class AppConstants {

	/** Bookshelf view modes, compared with R.string.defaultBookshelfView. viewGrid is also the
	 * boolean Intent extra that tells UserInstructionOverlay the shelf shows the grid. */
	public static final String viewGrid = "grid";
	public static final String viewList = "list";

	/** Key of a book's last-read location (a JSON object with "timestamp"). */
	public static String sharedKey = "lastReadLocation";

	public static final String pngExtension = ".png";
	public static final String mp4Extension = ".mp4";
	public static final String dbExtension = ".db";

	public static final String refererHeader = "Referer";

	/** Book JSON / extraParams keys. */
	public static final String courseCodeKey = "courseCode";
	public static final String pagesKey = "pages";

	/** Membership keys; drmMobileKey is the column name OpenPageDatabaseHelper.saveMembership reads. */
	public static final String drmMobileKey = "drmMobileEnabled";
	public static final String maxBorrowsKey = "maxBooksAllowed";

	/** The borrow limit used when a library membership's rank is -1 (unlimited). */
	public static final int maxCount = 999;

	/** Deep-link keys (with "isbn", "bookId" and "pos" as the fallbacks the readers use). */
	public static final String bookIsbnKey = "bookIsbn";
	public static final String bookKey = "book";
	public static final String positionKey = "position";

	/** Bundle key of the Serializable filter state handed to the filter fragments. */
	public static final String feedsModelKey = "feedsModel";

	/** The app's own secret for AppUtils.decrypt and AppUtils.deriveKey. */
	public static final String secretKeyBytes = "5379fb77cdd302a080b71c35d8e3f0f0";

	public static final String successValue = "success";

	/** Annotation menu model keys. */
	public static final String isLinkKey = "isLink";
	public static final String isPageLinkKey = "isPageLink";
	public static final String isLinkFromMergeKey = "isLinkFromMerge";

	/** Menu action handled like "edit"; menu tags are "action_value", so it holds no "_". */
	public static final String jumpToAnnotationKey = "jumpTo";

	public static final String openInReaderKey = "openInReader";
	public static final String configKey = "config";

	/** Widget "type" that opens in the web widget view. */
	public static final String sarasKey = "saras";

	/** Intent extra carrying the user's role code. */
	public static final String roleIdKey = "role";

	/** Read status "read"; the two names hold the same value. */
	public static final int bookReadStatus = 1;
	public static final int intOne = 1;

	/** App version compared with the web content's "version". */
	public static final String versionName = "1.0.229.1";

	public static final String supportUrl = "https://support.example/";
	/** googleUrl and xapiReportUrl both open the xAPI report. */
	public static final String xapiReportUrl = "https://reports.example/xapi";
	public static final String googleUrl = xapiReportUrl;

	/** String-resource names of the enrichment filter menu, in menu order (filter, download all,
	 * delete all, pause all). */
	public static final String[] downloadActions = { "ENRICHMENT_ACTION_FILTER",
			"ENRICHMENT_ACTION_DOWNLOAD_ALL", "ENRICHMENT_ACTION_DELETE_ALL",
			"ENRICHMENT_ACTION_PAUSE_ALL" };
}

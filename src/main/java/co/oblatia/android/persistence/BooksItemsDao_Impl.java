/*
 * Saves and reads book records in the SQLite table book_item through Room. The constructor builds
 * one reusable insert adapter and one shared delete statement. insertBookCards and deleteAllData
 * each use one of these inside their own transaction, while getAllBookCards runs a fresh query and
 * rebuilds each row as a BooksItem. Writing and reading mirror each other: list and object fields
 * pass through Converter into strings on the way in and back on the way out, booleans become 1 or
 * 0, and nullable values become SQL NULL.
 */
package co.oblatia.android.persistence;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import co.oblatia.android.model.AudioItem;
import co.oblatia.android.model.BooksItem;
import co.oblatia.android.model.DailypickItem;
import co.oblatia.android.model.TextItem;
import co.oblatia.android.profilecreation.models.Progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BooksItemsDao_Impl implements BooksItemsDao {
  /**
   * Database that every method opens transactions and queries on; it is set once in the
   * constructor and never replaced.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused by every insertBookCards call, so its SQL text and its bind method
   * together decide how a BooksItem becomes a row.
   */
  private final EntityInsertionAdapter<BooksItem> __insertionAdapterOfBooksItem;

  /**
   * Delete statement shared across calls; each deleteAllData acquires it and then releases it,
   * which hands it back for reuse by the next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllData;

  /**
   * Only wires the adapter and the shared statement to __db; no SQL runs here, and the statements
   * are built from createQuery when the methods below first use them.
   */
  public BooksItemsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBooksItem = new EntityInsertionAdapter<BooksItem>(__db) {
      @Override
      public String createQuery() {
        // Lists 60 columns and 60 placeholders, and the nth placeholder is filled by bind index n
        // below. A column added, removed or reordered here must be matched in bind, in
        // getAllBookCards and in the BooksItem constructor call. OR ABORT makes a constraint
        // clash, such as a duplicate key, fail the statement with an exception rather than
        // replacing or skipping the row.
        return "INSERT OR ABORT INTO `book_item` (`id`,`createdAt`,`updatedAt`,`bookCardsCount`,`authorName`,`markdownPreview`,`providerType`,`categoryName`,`subcategory_names`,`dailypick`,`fiction`,`bookTextDuration`,`summaryType`,`thumbnailUrl`,`title`,`bookTextCount`,`categoryId`,`bannerUrl`,`bookVisualizeDuration`,`audio`,`text`,`providerName`,`bookAudioDuration`,`live`,`discoverUrl`,`coverUrl`,`contentId`,`bookAudioCount`,`bookId`,`objectId`,`subcategory_ids`,`bookVisualizeCount`,`previewUrl`,`providerId`,`searchRank`,`authorId`,`htmlPreview`,`parentBookId`,`abridgement`,`isbn`,`narratorName`,`runtime`,`fullbookId`,`language`,`filesize`,`published`,`salePriceProduct`,`territories`,`sampleUrl`,`subtitle`,`publisher`,`bookCount`,`name`,`isGoogleBook`,`createdSource`,`authors`,`updateAtTimeInMilliSec`,`itemViewType`,`bookProgress`,`progress`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Called once for each item in the list passed to insert. Reference-typed getters are
      // checked for null and bound as SQL NULL. Primitive getters are bound directly, so those
      // columns are never NULL when written from here.
      @Override
      public void bind(SupportSQLiteStatement stmt, BooksItem value) {
        // id is an Integer, so a missing id is stored as NULL rather than 0, and getAllBookCards
        // turns that NULL back into null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCreatedAt());
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUpdatedAt());
        }
        // bookCardsCount is a primitive, so it has no null branch and is always bound as a number.
        stmt.bindLong(4, value.getBookCardsCount());
        if (value.getAuthorName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAuthorName());
        }
        if (value.getMarkdownPreview() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMarkdownPreview());
        }
        if (value.getProviderType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProviderType());
        }
        if (value.getCategoryName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCategoryName());
        }
        // List fields are first turned into one string by Converter, and the null check is on that
        // string. Whether a null or empty list ends up as SQL NULL is therefore up to Converter.
        final String _tmp = Converter.fromStringList(value.getSubcategoryNames());
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp);
        }
        // dailypick items have their own conversion pair; the reader uses toDailypickItemList on
        // the same column, and the two must stay in step for a value to read back as written.
        final String _tmp_1 = Converter.fromDailypickItemList(value.getDailypick());
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_1);
        }
        // Booleans are stored as 1 for true and 0 for false; the reader treats any nonzero value
        // as true.
        final int _tmp_2 = value.getFiction() ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
        stmt.bindLong(12, value.getBookTextDuration());
        if (value.getSummaryType() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSummaryType());
        }
        if (value.getThumbnailUrl() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getThumbnailUrl());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getTitle());
        }
        stmt.bindLong(16, value.getBookTextCount());
        stmt.bindLong(17, value.getCategoryId());
        if (value.getBannerUrl() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getBannerUrl());
        }
        stmt.bindLong(19, value.getBookVisualizeDuration());
        // audio and text use fromAudioItemList and fromTextItemList here and toAudioItemList and
        // toTextItemList on reading. Changing one side of a pair without the other would stop
        // stored rows from reading back.
        final String _tmp_3 = Converter.fromAudioItemList(value.getAudio());
        if (_tmp_3 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp_3);
        }
        final String _tmp_4 = Converter.fromTextItemList(value.getText());
        if (_tmp_4 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_4);
        }
        if (value.getProviderName() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getProviderName());
        }
        stmt.bindLong(23, value.getBookAudioDuration());
        final int _tmp_5 = value.getLive() ? 1 : 0;
        stmt.bindLong(24, _tmp_5);
        if (value.getDiscoverUrl() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getDiscoverUrl());
        }
        if (value.getCoverUrl() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getCoverUrl());
        }
        stmt.bindLong(27, value.getContentId());
        stmt.bindLong(28, value.getBookAudioCount());
        stmt.bindLong(29, value.getBookId());
        if (value.getObjectId() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getObjectId());
        }
        // The list of Integer subcategory ids is stored as a single string via fromIntList and
        // restored with toIntList.
        final String _tmp_6 = Converter.fromIntList(value.getSubcategoryIds());
        if (_tmp_6 == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, _tmp_6);
        }
        stmt.bindLong(32, value.getBookVisualizeCount());
        if (value.getPreviewUrl() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.getPreviewUrl());
        }
        stmt.bindLong(34, value.getProviderId());
        // searchRank is the only column bound as a floating-point value, and getAllBookCards reads
        // it back with getDouble.
        stmt.bindDouble(35, value.getSearchRank());
        stmt.bindLong(36, value.getAuthorId());
        if (value.getHtmlPreview() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.getHtmlPreview());
        }
        stmt.bindLong(38, value.getParentBookId());
        if (value.getAbridgement() == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.getAbridgement());
        }
        if (value.getIsbn() == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindString(40, value.getIsbn());
        }
        if (value.getNarratorName() == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindString(41, value.getNarratorName());
        }
        if (value.getRuntime() == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, value.getRuntime());
        }
        if (value.getFullbookId() == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindString(43, value.getFullbookId());
        }
        if (value.getLanguage() == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindString(44, value.getLanguage());
        }
        stmt.bindLong(45, value.getFilesize());
        stmt.bindLong(46, value.getPublished());
        if (value.getSalePriceProduct() == null) {
          stmt.bindNull(47);
        } else {
          stmt.bindString(47, value.getSalePriceProduct());
        }
        // territories, and authors further down, reuse the same string-list conversion as
        // subcategory_names at index 9.
        final String _tmp_7 = Converter.fromStringList(value.getTerritories());
        if (_tmp_7 == null) {
          stmt.bindNull(48);
        } else {
          stmt.bindString(48, _tmp_7);
        }
        if (value.getSampleUrl() == null) {
          stmt.bindNull(49);
        } else {
          stmt.bindString(49, value.getSampleUrl());
        }
        if (value.getSubtitle() == null) {
          stmt.bindNull(50);
        } else {
          stmt.bindString(50, value.getSubtitle());
        }
        if (value.getPublisher() == null) {
          stmt.bindNull(51);
        } else {
          stmt.bindString(51, value.getPublisher());
        }
        stmt.bindLong(52, value.getBookCount());
        if (value.getName() == null) {
          stmt.bindNull(53);
        } else {
          stmt.bindString(53, value.getName());
        }
        final int _tmp_8 = value.isGoogleBook() ? 1 : 0;
        stmt.bindLong(54, _tmp_8);
        if (value.getCreatedSource() == null) {
          stmt.bindNull(55);
        } else {
          stmt.bindString(55, value.getCreatedSource());
        }
        final String _tmp_9 = Converter.fromStringList(value.getAuthors());
        if (_tmp_9 == null) {
          stmt.bindNull(56);
        } else {
          stmt.bindString(56, _tmp_9);
        }
        // The millisecond timestamp is bound as a long, so values beyond the int range are kept
        // intact.
        stmt.bindLong(57, value.getUpdateAtTimeInMilliSec());
        stmt.bindLong(58, value.getItemViewType());
        stmt.bindLong(59, value.getBookProgress());
        // progress is written through fromProgressList. On reading, toProgressList turns the
        // stored string back into a single Progress object, which is the type BooksItem takes for
        // this field.
        final String _tmp_10 = Converter.fromProgressList(value.getProgress());
        if (_tmp_10 == null) {
          stmt.bindNull(60);
        } else {
          stmt.bindString(60, _tmp_10);
        }
      }
    };
    // Fixed SQL text with no parameters, so one compiled copy can serve every deleteAllData call.
    this.__preparedStmtOfDeleteAllData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from book_item";
        return _query;
      }
    };
  }

  /**
   * Inserts the whole list in one transaction. If any row fails, for example on the OR ABORT
   * conflict, the exception skips setTransactionSuccessful. endTransaction in the finally block
   * then rolls back every row already inserted from this list, so the call stores all items or
   * none. An empty list commits a transaction that changes nothing.
   */
  @Override
  public void insertBookCards(final List<BooksItem> dailypick) {
    // Room throws here if this blocking call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBooksItem.insert(dailypick);
      // Marks the transaction for commit; without this line, endTransaction would roll back even
      // when every insert succeeded.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Empties book_item with a single statement. The shared statement is acquired before the
   * transaction and released in the finally block after endTransaction, so it is returned for
   * reuse whether the delete succeeds or throws. On an empty table the delete removes zero rows
   * and still commits.
   */
  @Override
  public void deleteAllData() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllData.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed. That count is discarded, so
      // callers cannot learn how many rows were deleted.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllData.release(_stmt);
    }
  }

  /**
   * Reads every row, with no WHERE or ORDER BY, so the list order is whatever SQLite returns. It
   * finds each column's position once, then walks the cursor and builds a new BooksItem for each
   * row. An empty table gives an empty list, never null.
   */
  @Override
  public List<BooksItem> getAllBookCards() {
    final String _sql = "select * from book_item ";
    // Takes a pooled query object declared with zero bind arguments; the finally block releases it
    // so the pool can hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false and null arguments ask for the cursor as it is, without a copy, and with no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop, so select * may return them in any
      // order. A column missing from the table makes getColumnIndexOrThrow throw before any row is
      // read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfBookCardsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookCardsCount");
      final int _cursorIndexOfAuthorName = CursorUtil.getColumnIndexOrThrow(_cursor, "authorName");
      final int _cursorIndexOfMarkdownPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "markdownPreview");
      final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "providerType");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
      final int _cursorIndexOfSubcategoryNames = CursorUtil.getColumnIndexOrThrow(_cursor, "subcategory_names");
      final int _cursorIndexOfDailypick = CursorUtil.getColumnIndexOrThrow(_cursor, "dailypick");
      final int _cursorIndexOfFiction = CursorUtil.getColumnIndexOrThrow(_cursor, "fiction");
      final int _cursorIndexOfBookTextDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "bookTextDuration");
      final int _cursorIndexOfSummaryType = CursorUtil.getColumnIndexOrThrow(_cursor, "summaryType");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfBookTextCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookTextCount");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfBannerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "bannerUrl");
      final int _cursorIndexOfBookVisualizeDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "bookVisualizeDuration");
      final int _cursorIndexOfAudio = CursorUtil.getColumnIndexOrThrow(_cursor, "audio");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfProviderName = CursorUtil.getColumnIndexOrThrow(_cursor, "providerName");
      final int _cursorIndexOfBookAudioDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "bookAudioDuration");
      final int _cursorIndexOfLive = CursorUtil.getColumnIndexOrThrow(_cursor, "live");
      final int _cursorIndexOfDiscoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "discoverUrl");
      final int _cursorIndexOfCoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
      final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
      final int _cursorIndexOfBookAudioCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookAudioCount");
      final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
      final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
      final int _cursorIndexOfSubcategoryIds = CursorUtil.getColumnIndexOrThrow(_cursor, "subcategory_ids");
      final int _cursorIndexOfBookVisualizeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookVisualizeCount");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "previewUrl");
      final int _cursorIndexOfProviderId = CursorUtil.getColumnIndexOrThrow(_cursor, "providerId");
      final int _cursorIndexOfSearchRank = CursorUtil.getColumnIndexOrThrow(_cursor, "searchRank");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorId");
      final int _cursorIndexOfHtmlPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "htmlPreview");
      final int _cursorIndexOfParentBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentBookId");
      final int _cursorIndexOfAbridgement = CursorUtil.getColumnIndexOrThrow(_cursor, "abridgement");
      final int _cursorIndexOfIsbn = CursorUtil.getColumnIndexOrThrow(_cursor, "isbn");
      final int _cursorIndexOfNarratorName = CursorUtil.getColumnIndexOrThrow(_cursor, "narratorName");
      final int _cursorIndexOfRuntime = CursorUtil.getColumnIndexOrThrow(_cursor, "runtime");
      final int _cursorIndexOfFullbookId = CursorUtil.getColumnIndexOrThrow(_cursor, "fullbookId");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfFilesize = CursorUtil.getColumnIndexOrThrow(_cursor, "filesize");
      final int _cursorIndexOfPublished = CursorUtil.getColumnIndexOrThrow(_cursor, "published");
      final int _cursorIndexOfSalePriceProduct = CursorUtil.getColumnIndexOrThrow(_cursor, "salePriceProduct");
      final int _cursorIndexOfTerritories = CursorUtil.getColumnIndexOrThrow(_cursor, "territories");
      final int _cursorIndexOfSampleUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleUrl");
      final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
      final int _cursorIndexOfPublisher = CursorUtil.getColumnIndexOrThrow(_cursor, "publisher");
      final int _cursorIndexOfBookCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookCount");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsGoogleBook = CursorUtil.getColumnIndexOrThrow(_cursor, "isGoogleBook");
      final int _cursorIndexOfCreatedSource = CursorUtil.getColumnIndexOrThrow(_cursor, "createdSource");
      final int _cursorIndexOfAuthors = CursorUtil.getColumnIndexOrThrow(_cursor, "authors");
      final int _cursorIndexOfUpdateAtTimeInMilliSec = CursorUtil.getColumnIndexOrThrow(_cursor, "updateAtTimeInMilliSec");
      final int _cursorIndexOfItemViewType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemViewType");
      final int _cursorIndexOfBookProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "bookProgress");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      // Sets the list's initial capacity to the row count; for example, 25 rows give capacity 25,
      // so adding items never has to grow the backing array.
      final List<BooksItem> _result = new ArrayList<BooksItem>(_cursor.getCount());
      // The cursor starts before the first row and moveToNext returns false after the last, so the
      // body runs once per row and not at all on an empty table.
      while(_cursor.moveToNext()) {
        final BooksItem _item;
        final Integer _tmpId;
        // Nullable columns are checked with isNull before reading, so a stored NULL stays null
        // instead of becoming 0 or a string.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpCreatedAt;
        if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
          _tmpCreatedAt = null;
        } else {
          _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        }
        final String _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
        }
        final int _tmpBookCardsCount;
        // Primitive columns are read without an isNull check; insertBookCards never binds NULL for
        // them, so rows it writes always hold a number here.
        _tmpBookCardsCount = _cursor.getInt(_cursorIndexOfBookCardsCount);
        final String _tmpAuthorName;
        if (_cursor.isNull(_cursorIndexOfAuthorName)) {
          _tmpAuthorName = null;
        } else {
          _tmpAuthorName = _cursor.getString(_cursorIndexOfAuthorName);
        }
        final String _tmpMarkdownPreview;
        if (_cursor.isNull(_cursorIndexOfMarkdownPreview)) {
          _tmpMarkdownPreview = null;
        } else {
          _tmpMarkdownPreview = _cursor.getString(_cursorIndexOfMarkdownPreview);
        }
        final String _tmpProviderType;
        if (_cursor.isNull(_cursorIndexOfProviderType)) {
          _tmpProviderType = null;
        } else {
          _tmpProviderType = _cursor.getString(_cursorIndexOfProviderType);
        }
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final List<String> _tmpSubcategoryNames;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSubcategoryNames)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSubcategoryNames);
        }
        // The raw string, or null, is read first and then handed to Converter to rebuild the list.
        // The same two-step pattern repeats for every list or object column below.
        _tmpSubcategoryNames = Converter.toStringList(_tmp);
        final List<DailypickItem> _tmpDailypick;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDailypick)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDailypick);
        }
        _tmpDailypick = Converter.toDailypickItemList(_tmp_1);
        final boolean _tmpFiction;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfFiction);
        // Any nonzero value reads as true; rows written by insertBookCards hold only 0 or 1 here.
        _tmpFiction = _tmp_2 != 0;
        final long _tmpBookTextDuration;
        _tmpBookTextDuration = _cursor.getLong(_cursorIndexOfBookTextDuration);
        final String _tmpSummaryType;
        if (_cursor.isNull(_cursorIndexOfSummaryType)) {
          _tmpSummaryType = null;
        } else {
          _tmpSummaryType = _cursor.getString(_cursorIndexOfSummaryType);
        }
        final String _tmpThumbnailUrl;
        if (_cursor.isNull(_cursorIndexOfThumbnailUrl)) {
          _tmpThumbnailUrl = null;
        } else {
          _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final int _tmpBookTextCount;
        _tmpBookTextCount = _cursor.getInt(_cursorIndexOfBookTextCount);
        final int _tmpCategoryId;
        _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
        final String _tmpBannerUrl;
        if (_cursor.isNull(_cursorIndexOfBannerUrl)) {
          _tmpBannerUrl = null;
        } else {
          _tmpBannerUrl = _cursor.getString(_cursorIndexOfBannerUrl);
        }
        final long _tmpBookVisualizeDuration;
        _tmpBookVisualizeDuration = _cursor.getLong(_cursorIndexOfBookVisualizeDuration);
        final List<AudioItem> _tmpAudio;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAudio)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfAudio);
        }
        _tmpAudio = Converter.toAudioItemList(_tmp_3);
        final List<TextItem> _tmpText;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfText);
        }
        _tmpText = Converter.toTextItemList(_tmp_4);
        final String _tmpProviderName;
        if (_cursor.isNull(_cursorIndexOfProviderName)) {
          _tmpProviderName = null;
        } else {
          _tmpProviderName = _cursor.getString(_cursorIndexOfProviderName);
        }
        final long _tmpBookAudioDuration;
        _tmpBookAudioDuration = _cursor.getLong(_cursorIndexOfBookAudioDuration);
        final boolean _tmpLive;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfLive);
        _tmpLive = _tmp_5 != 0;
        final String _tmpDiscoverUrl;
        if (_cursor.isNull(_cursorIndexOfDiscoverUrl)) {
          _tmpDiscoverUrl = null;
        } else {
          _tmpDiscoverUrl = _cursor.getString(_cursorIndexOfDiscoverUrl);
        }
        final String _tmpCoverUrl;
        if (_cursor.isNull(_cursorIndexOfCoverUrl)) {
          _tmpCoverUrl = null;
        } else {
          _tmpCoverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
        }
        final int _tmpContentId;
        _tmpContentId = _cursor.getInt(_cursorIndexOfContentId);
        final int _tmpBookAudioCount;
        _tmpBookAudioCount = _cursor.getInt(_cursorIndexOfBookAudioCount);
        final long _tmpBookId;
        // bookId, parentBookId, the durations and the timestamp are read with getLong to keep
        // their full 64-bit range. Counts and ids such as contentId are read with getInt.
        _tmpBookId = _cursor.getLong(_cursorIndexOfBookId);
        final String _tmpObjectId;
        if (_cursor.isNull(_cursorIndexOfObjectId)) {
          _tmpObjectId = null;
        } else {
          _tmpObjectId = _cursor.getString(_cursorIndexOfObjectId);
        }
        final List<Integer> _tmpSubcategoryIds;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfSubcategoryIds)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfSubcategoryIds);
        }
        _tmpSubcategoryIds = Converter.toIntList(_tmp_6);
        final int _tmpBookVisualizeCount;
        _tmpBookVisualizeCount = _cursor.getInt(_cursorIndexOfBookVisualizeCount);
        final String _tmpPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
          _tmpPreviewUrl = null;
        } else {
          _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        }
        final int _tmpProviderId;
        _tmpProviderId = _cursor.getInt(_cursorIndexOfProviderId);
        final double _tmpSearchRank;
        _tmpSearchRank = _cursor.getDouble(_cursorIndexOfSearchRank);
        final int _tmpAuthorId;
        _tmpAuthorId = _cursor.getInt(_cursorIndexOfAuthorId);
        final String _tmpHtmlPreview;
        if (_cursor.isNull(_cursorIndexOfHtmlPreview)) {
          _tmpHtmlPreview = null;
        } else {
          _tmpHtmlPreview = _cursor.getString(_cursorIndexOfHtmlPreview);
        }
        final long _tmpParentBookId;
        _tmpParentBookId = _cursor.getLong(_cursorIndexOfParentBookId);
        final String _tmpAbridgement;
        if (_cursor.isNull(_cursorIndexOfAbridgement)) {
          _tmpAbridgement = null;
        } else {
          _tmpAbridgement = _cursor.getString(_cursorIndexOfAbridgement);
        }
        final String _tmpIsbn;
        if (_cursor.isNull(_cursorIndexOfIsbn)) {
          _tmpIsbn = null;
        } else {
          _tmpIsbn = _cursor.getString(_cursorIndexOfIsbn);
        }
        final String _tmpNarratorName;
        if (_cursor.isNull(_cursorIndexOfNarratorName)) {
          _tmpNarratorName = null;
        } else {
          _tmpNarratorName = _cursor.getString(_cursorIndexOfNarratorName);
        }
        final String _tmpRuntime;
        if (_cursor.isNull(_cursorIndexOfRuntime)) {
          _tmpRuntime = null;
        } else {
          _tmpRuntime = _cursor.getString(_cursorIndexOfRuntime);
        }
        final String _tmpFullbookId;
        if (_cursor.isNull(_cursorIndexOfFullbookId)) {
          _tmpFullbookId = null;
        } else {
          _tmpFullbookId = _cursor.getString(_cursorIndexOfFullbookId);
        }
        final String _tmpLanguage;
        if (_cursor.isNull(_cursorIndexOfLanguage)) {
          _tmpLanguage = null;
        } else {
          _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        }
        final int _tmpFilesize;
        _tmpFilesize = _cursor.getInt(_cursorIndexOfFilesize);
        final int _tmpPublished;
        _tmpPublished = _cursor.getInt(_cursorIndexOfPublished);
        final String _tmpSalePriceProduct;
        if (_cursor.isNull(_cursorIndexOfSalePriceProduct)) {
          _tmpSalePriceProduct = null;
        } else {
          _tmpSalePriceProduct = _cursor.getString(_cursorIndexOfSalePriceProduct);
        }
        final List<String> _tmpTerritories;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfTerritories)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfTerritories);
        }
        _tmpTerritories = Converter.toStringList(_tmp_7);
        final String _tmpSampleUrl;
        if (_cursor.isNull(_cursorIndexOfSampleUrl)) {
          _tmpSampleUrl = null;
        } else {
          _tmpSampleUrl = _cursor.getString(_cursorIndexOfSampleUrl);
        }
        final String _tmpSubtitle;
        if (_cursor.isNull(_cursorIndexOfSubtitle)) {
          _tmpSubtitle = null;
        } else {
          _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        }
        final String _tmpPublisher;
        if (_cursor.isNull(_cursorIndexOfPublisher)) {
          _tmpPublisher = null;
        } else {
          _tmpPublisher = _cursor.getString(_cursorIndexOfPublisher);
        }
        final int _tmpBookCount;
        _tmpBookCount = _cursor.getInt(_cursorIndexOfBookCount);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final boolean _tmpIsGoogleBook;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsGoogleBook);
        _tmpIsGoogleBook = _tmp_8 != 0;
        final String _tmpCreatedSource;
        if (_cursor.isNull(_cursorIndexOfCreatedSource)) {
          _tmpCreatedSource = null;
        } else {
          _tmpCreatedSource = _cursor.getString(_cursorIndexOfCreatedSource);
        }
        final List<String> _tmpAuthors;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfAuthors)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfAuthors);
        }
        _tmpAuthors = Converter.toStringList(_tmp_9);
        final long _tmpUpdateAtTimeInMilliSec;
        _tmpUpdateAtTimeInMilliSec = _cursor.getLong(_cursorIndexOfUpdateAtTimeInMilliSec);
        final int _tmpItemViewType;
        _tmpItemViewType = _cursor.getInt(_cursorIndexOfItemViewType);
        final int _tmpBookProgress;
        _tmpBookProgress = _cursor.getInt(_cursorIndexOfBookProgress);
        final Progress _tmpProgress;
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfProgress)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfProgress);
        }
        // Decodes the stored progress string into the single Progress object the constructor
        // expects.
        _tmpProgress = Converter.toProgressList(_tmp_10);
        // Arguments follow the same 60-column order as the insert SQL. Every field, whether null
        // or not, is set in this one constructor call.
        _item = new BooksItem(_tmpId,_tmpCreatedAt,_tmpUpdatedAt,_tmpBookCardsCount,_tmpAuthorName,_tmpMarkdownPreview,_tmpProviderType,_tmpCategoryName,_tmpSubcategoryNames,_tmpDailypick,_tmpFiction,_tmpBookTextDuration,_tmpSummaryType,_tmpThumbnailUrl,_tmpTitle,_tmpBookTextCount,_tmpCategoryId,_tmpBannerUrl,_tmpBookVisualizeDuration,_tmpAudio,_tmpText,_tmpProviderName,_tmpBookAudioDuration,_tmpLive,_tmpDiscoverUrl,_tmpCoverUrl,_tmpContentId,_tmpBookAudioCount,_tmpBookId,_tmpObjectId,_tmpSubcategoryIds,_tmpBookVisualizeCount,_tmpPreviewUrl,_tmpProviderId,_tmpSearchRank,_tmpAuthorId,_tmpHtmlPreview,_tmpParentBookId,_tmpAbridgement,_tmpIsbn,_tmpNarratorName,_tmpRuntime,_tmpFullbookId,_tmpLanguage,_tmpFilesize,_tmpPublished,_tmpSalePriceProduct,_tmpTerritories,_tmpSampleUrl,_tmpSubtitle,_tmpPublisher,_tmpBookCount,_tmpName,_tmpIsGoogleBook,_tmpCreatedSource,_tmpAuthors,_tmpUpdateAtTimeInMilliSec,_tmpItemViewType,_tmpBookProgress,_tmpProgress);
        _result.add(_item);
      }
      // The returned list is a new ArrayList owned by the caller; changing it does not touch the
      // table.
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in the finally block, so neither is
      // leaked when a column lookup or a Converter call throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reports no converter classes for Room to instantiate; every conversion in this class calls
   * Converter's methods statically, so none needs an instance.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

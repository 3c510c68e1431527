/*
 * ORMLite entity for TBL_BOOKMARK that records a text range as start and end paragraph, element
 * and character indices, together with its owning content, title, visibility and insert time. The
 * reader-side constructor fills both ends of the range from a c_2 value and sets fixed defaults
 * for path, chapter and type. getStartPosition and getEnd turn the stored indices back into k
 * objects on each call. InsertDateComparator orders bookmarks newest first.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

import app.db.model.Entity;
import org.geometerplus.fbreader.a.c_2;
import org.geometerplus.zlibrary.text.view.k;
import org.geometerplus.zlibrary.text.view.t;

@DatabaseTable(tableName = "TBL_BOOKMARK")
public class Bookmark implements Entity {

	/**
	 * The database generates the id on insert; allowGeneratedIdInsert also lets an object whose id
	 * is already set, such as one built with Bookmark(long), be inserted under that id.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, columnName = "BMK_ID", generatedId = true)
	private Long id;

	/**
	 * Only the content id is written to CON_ID; foreignAutoRefresh makes ORMLite load the full
	 * Content whenever a bookmark is read.
	 */
	@DatabaseField(columnName = "CON_ID", foreign = true, foreignAutoRefresh = true)
	private Content content;

	@DatabaseField(columnName = "BMK_MODEL_ID")
	private String modelId;

	@DatabaseField(columnName = "BMK_TITLE")
	private String title;

	@DatabaseField(columnName = "BMK_INSERT_DATE")
	private Long insertDate;

	@DatabaseField(columnName = "BMK_VISIBLE")
	private Boolean visible;

	@DatabaseField(columnName = "BMK_PATH")
	private String path;

	@DatabaseField(columnName = "BMK_CHAPTER")
	private Integer chapter;

	@DatabaseField(columnName = "BMK_DESCRIPTION")
	private String description;

	@DatabaseField(columnName = "BMK_HIGHLIGHT")
	private Boolean highlight;

	@DatabaseField(columnName = "BMK_START_PARAG_INDEX")
	private Integer startParagraphIndex;

	@DatabaseField(columnName = "BMK_START_ELEMENT_INDEX")
	private Integer startElementIndex;

	@DatabaseField(columnName = "BMK_START_CHAR_INDEX")
	private Integer startCharIndex;

	/**
	 * This field has no DatabaseField annotation, so it is never stored, and transient keeps it
	 * out of Java serialization; only setLength fills it.
	 */
	private transient Integer myLength;

	@DatabaseField(columnName = "BMK_END_PARAG_INDEX")
	private Integer myEndParagraphIndex;

	@DatabaseField(columnName = "BMK_END_ELEMENT_INDEX")
	private Integer myEndElementIndex;

	@DatabaseField(columnName = "BMK_END_CHAR_INDEX")
	private Integer myEndCharIndex;

	@DatabaseField(columnName = "BMK_TYPE")
	private String type;

	/**
	 * Sorts newest first because it compares the second argument with the first: insert dates 200
	 * and 100 put the 200 bookmark ahead. A null insertDate on either side throws
	 * NullPointerException.
	 */
	public static class InsertDateComparator implements Comparator<Bookmark> {
		public InsertDateComparator() {
		}

		@Override
		public int compare(Bookmark bookmark1, Bookmark bookmark2) {
			return bookmark2.insertDate.compareTo(bookmark1.insertDate);
		}
	}

	public Bookmark() {
		super();
	}

	/**
	 * Builds a bookmark that carries only an id, with every other field null.
	 */
	public Bookmark(long bookmarkId) {
		super();
		setId(bookmarkId);
	}

	/**
	 * content must have a non-null id, because only that id is copied into a new Content; unboxing
	 * a null id throws NullPointerException. insertDate is the current time in milliseconds.
	 */
	public Bookmark(Content content, String modelId, c_2 bookmark, boolean visible) {
		super();

		setStartParagraphIndex(bookmark.c().c());
		setStartElementIndex(bookmark.c().b());
		setStartCharIndex(bookmark.c().a());

		// A fresh Content holding only the id, so the stored reference carries nothing beyond
		// CON_ID.
		setContent(new Content(content.getId().longValue()));
		setTitle(bookmark.b());
		setInsertDate(System.currentTimeMillis());

		setModelId(modelId);
		setVisible(visible);

		setMyEndParagraphIndex(bookmark.a().c());
		setMyEndElementIndex(bookmark.a().b());
		setMyEndCharIndex(bookmark.a().a());

		// title is already set on the line above, so description receives the same text; calling
		// this before setTitle would leave description null.
		setDescription(title);
		// Fixed defaults for bookmarks built from the reader: path "-", chapter 0 and type
		// "GENERAL". highlight stays null.
		setPath("-");
		setChapter(0);
		setType("GENERAL");

	}

	public Integer getChapter() {
		return chapter;
	}

	public Content getContent() {
		return content;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Builds a new k from the three end indices on each call, so changing the returned object does
	 * not change this bookmark.
	 */
	public t getEnd() {
		return new k(getMyEndParagraphIndex(), getMyEndElementIndex(), getMyEndCharIndex());
	}

	public Boolean getHighlight() {
		return highlight;
	}

	public Long getId() {
		return id;
	}

	public Long getInsertDate() {
		return insertDate;
	}

	public Integer getLength() {
		return myLength;
	}

	public String getModelId() {
		return modelId;
	}

	public Integer getMyEndCharIndex() {
		return myEndCharIndex;
	}

	public Integer getMyEndElementIndex() {
		return myEndElementIndex;
	}

	public Integer getMyEndParagraphIndex() {
		return myEndParagraphIndex;
	}

	public String getPath() {
		return path;
	}

	public Integer getStartCharIndex() {
		return startCharIndex;
	}

	public Integer getStartElementIndex() {
		return startElementIndex;
	}

	public Integer getStartParagraphIndex() {
		return startParagraphIndex;
	}

	/**
	 * Same as getEnd but for the start indices; each call returns a new object.
	 */
	public k getStartPosition() {
		return new k(getStartParagraphIndex(), getStartElementIndex(), getStartCharIndex());
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setChapter(Integer chapter) {
		this.chapter = chapter;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Writes the same three end fields that the reader constructor fills, with the int arguments
	 * autoboxed.
	 */
	public void setEnd(int paragraphIndex, int elementIndex, int charIndex) {
		setMyEndParagraphIndex(paragraphIndex);
		setMyEndElementIndex(elementIndex);
		setMyEndCharIndex(charIndex);
	}

	public void setHighlight(Boolean highlight) {
		this.highlight = highlight;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setInsertDate(Long insertDate) {
		this.insertDate = insertDate;
	}

	public void setLength(Integer length) {
		myLength = length;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public void setMyEndCharIndex(Integer myEndCharIndex) {
		this.myEndCharIndex = myEndCharIndex;
	}

	public void setMyEndElementIndex(Integer myEndElementIndex) {
		this.myEndElementIndex = myEndElementIndex;
	}

	public void setMyEndParagraphIndex(Integer myEndParagraphIndex) {
		this.myEndParagraphIndex = myEndParagraphIndex;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setStartCharIndex(Integer startCharIndex) {
		this.startCharIndex = startCharIndex;
	}

	public void setStartElementIndex(Integer startElementIndex) {
		this.startElementIndex = startElementIndex;
	}

	public void setStartParagraphIndex(Integer startParagraphIndex) {
		this.startParagraphIndex = startParagraphIndex;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
}

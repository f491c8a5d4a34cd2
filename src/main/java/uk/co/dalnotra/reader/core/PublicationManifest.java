/*
 * Parses a publication's manifest.xml into an in-memory model of chapters, chunks, pages, blobs,
 * tasks, features, self-evaluation scales and stored texts, and answers lookups over that model.
 * load checks a static cache first. On a miss, parseManifest attaches android.sax listeners that
 * share one ParseState, which holds whichever element is open at each level. Each chapter goes to
 * addChapter at its end tag, which numbers its pages globally and fills the id maps. After the
 * whole document is read, validate checks required attributes and layout rules, and load turns any
 * checked failure into a placeholder error manifest.
 */
package uk.co.dalnotra.reader.core;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.SparseArray;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.co.dalnotra.reader.core.Chapter.Chunk;
import uk.co.dalnotra.reader.core.Chapter.Blob;
import uk.co.dalnotra.reader.core.Chapter.Page;
import uk.co.dalnotra.reader.core.Chapter.Task;
import uk.co.dalnotra.reader.core.Chapter.ValidationException;
import uk.co.dalnotra.reader.database.DatabaseProvider;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.BookStorage;

/**
 * A representation of a publication's manifest file (manifest.xml).
 */
public final class PublicationManifest {
	/**
	 * A marker for a non-existent entity (page, chapter, blob).
	 */
	public static final class NotFoundException extends Exception {}

	/**
	 * A stored text entry declared in the manifest.
     */
	public static final class StoredText {
		/**
		 * Key under which the text is stored; it is also the value that historicPolarKeys maps to.
		 */
		public String key;
		/**
		 * True only when the synced attribute is exactly "true"; any other value or a missing
		 * attribute gives false.
		 */
		public boolean synced;
		/**
		 * May be null; when set, parsing also records it in historicPolarKeys as historicPolarKey
		 * to key.
		 */
		public String historicPolarKey;

		public StoredText(String key, boolean synced, String historicPolarKey) {
			this.key = key;
			this.synced = synced;
			this.historicPolarKey = historicPolarKey;
		}
	}

	/**
	 * One self-evaluation statement with labels for the low and high ends of its scale; index is
	 * 1-based and equals its key in selfEvaluationScales.
	 */
	public static final class SelfEvaluationScale {
		public int index;
		public String statement;
		public String lowLabel;
		public String highLabel;

		public SelfEvaluationScale(int index, String statement, String lowLabel, String highLabel) {
			this.index = index;
			this.statement = statement;
			this.lowLabel = lowLabel;
			this.highLabel = highLabel;
		}
	}

	/**
	 * Header values read from the root module element's attributes; validate requires
	 * publicationCode, title and revisionInfo to be non-null, while subtitle and description may
	 * stay null.
	 */
	public String publicationCode = null;
	public String title = null;
	public String subtitle = null;
	public String description = null;
	public String revisionInfo = null;

	/** The content language code from the manifest. Value may be unspecified
	 * or an empty string.
     */
	public String lang = null;

	/** Custom JSON data included with the manifest, if any. */
	public JSONObject customData = null;

	/**
	 * Whether to display hardware keyboard shortcut hints on the page.
	 * (Defaults to true unless the flag is explicitly set to false in the
	 * manifest.)
	 */
	public boolean showKeyboardPrompts = true;

	/**
	 * Set only by the root element listener from the progress-granularity and contents-granularity
	 * attributes, using the codes noted there; errorManifest sets progressGranularity to 3.
	 */
	public int contentsGranularity;
	public int progressGranularity;

	/** The number of contents chunks in this publication. */
	public int chunkCount;

	/**
	 * Holds every page of every chapter in reading order, despite its name; addChapter stores each
	 * page's position in this list in its index field, so getChunk(i) and getChunkIndex agree.
	 */
	public List<Chapter.Page> chunks = new ArrayList<Chapter.Page>();
	public List<Chapter> chapters = new ArrayList<Chapter>();
	/**
	 * These lookup maps are filled by addChapter; a duplicate key keeps the last one added, while
	 * the ordered lists keep both. chaptersById is keyed by Chapter.title, which validate reports
	 * as the chapter's id.
	 */
	private Map<String, Chapter.Page> chunksById = new HashMap<String, Chapter.Page>();
	private Map<String, Chapter> chaptersById = new HashMap<String, Chapter>();
	private Map<String, Chapter.Blob> blobsById = new HashMap<String, Chapter.Blob>();

	/**
	 * Task lookup by taskId across the chapters added so far; addChapter uses it to resolve
	 * Blob.task, so a blob can only link to a task in its own chapter or an earlier one.
	 */
	public Map<String, Chapter.Task> tasksById = new HashMap<String, Chapter.Task>();

	/**
	 * Blobs whose reader-menu child reports androidEnabled, in document order; each is added when
	 * its reader-menu tag starts, before the blob's chapter is set at the blob end tag.
	 */
	public List<Chapter.Blob> readerMenuBlobs = new ArrayList<Chapter.Blob>();
	/**
	 * Quiz blobs keyed by quiz id; only blobs with a quiz child, and so non-null toggles, are
	 * entered.
	 */
	public Map<String, Chapter.Blob> blobsByQuizId = new HashMap<String, Chapter.Blob>();

	/**
	 * Codes from each uses-features/feature element; a feature without a code attribute adds null.
	 */
	Set<String> featureCodes = new HashSet<String>();

	/**
	 * Keyed by the 1-based scale index; keys arrive in ascending order as self-evaluation elements
	 * are read.
	 */
	public SparseArray<SelfEvaluationScale> selfEvaluationScales = new SparseArray<SelfEvaluationScale>();

	/**
	 * Both stay null unless the manifest has a stored-texts element, which creates them empty;
	 * getStoredTexts relies on this to tell a missing section from an empty one.
	 */
	List<StoredText> storedTexts = null;
	public Map<String, String> historicPolarKeys = null;

	/**
	 * Shared by every caller in the process; entries stay until evict or clearCache removes them.
	 */
	private static Map<String, PublicationManifest> publicationCache = new HashMap<String, PublicationManifest>();

    /**
     * Returns the manifest held by the publication host that DeviceInfo resolves for this context.
     */
    public static PublicationManifest forContext(Context ctx) {
		return DeviceInfo.getPublicationHost(ctx).getNavigator();
	}

    /**
     * Returns the cached manifest for this content path, or parses, stores and caches it. A
     * manifest is cached only when its publication code equals content.folderName, so the cache key used
     * by put matches the key used by get. Error manifests are never cached or stored, so a later
     * call parses the file again.
     */
    public static PublicationManifest load(BookStorage content) {
		PublicationManifest manifest = publicationCache.get(content.folderName);
		if (manifest == null) {
			try {
				// Checked parse and validation failures below are each mapped to an error manifest
				// with a short reason, so callers get a manifest rather than a checked exception.
				manifest = PublicationManifest.parseManifest(content);
				// Comparing in this order tolerates a null publicationCode. For example, folder
				// "abc" with publication-code "abd" yields the "incorrect publication code" error.
				if (content.folderName.equals(manifest.publicationCode)) {
                    // Database copies are written before caching, and only for a manifest that
                    // passed validation and matched its folder.
                    DatabaseProvider.storeManifest(manifest);
                    DatabaseProvider.storeContents(manifest);
                    publicationCache.put(manifest.publicationCode, manifest);
				} else {
					manifest = PublicationManifest.errorManifest("incorrect publication code");
				}
			} catch (FileNotFoundException e) {
				manifest = PublicationManifest.errorManifest("missing manifest");
			} catch (IOException e) {
				manifest = PublicationManifest.errorManifest("error reading manifest");
			} catch (SAXException e) {
				manifest = PublicationManifest.errorManifest("ill-formed manifest");
			} catch (Chapter.ValidationException e) {
				manifest = PublicationManifest.errorManifest("invalid manifest");
			}
		}
		return manifest;
	}

	/**
	 * Private, so instances come only from parseManifest or errorManifest.
	 */
	private PublicationManifest() {}

	/**
	 * Builds a minimal manifest that still has one chapter, one chunk and one page, so code that
	 * reads chapter 0 or page 0 finds something. msg is carried in the chapter's title string, for
	 * example "[error: missing manifest]". This manifest skips validate.
	 */
	private static PublicationManifest errorManifest(String msg) {
		PublicationManifest manifest = new PublicationManifest();
		manifest.publicationCode = "error";
		manifest.title = "[error]";
		manifest.revisionInfo = "[error]";
		manifest.progressGranularity = 3;
		Chapter chapter = new Chapter(0, "error/error", "[error: " + msg + "]", "error");
		Chapter.Chunk chunk = chapter.addChunk("error/error/error", "[error]", "error", 0);
		chunk.addPage("error/error/error.html", "[error]", "error", "error.html");
		// addChapter runs after the chunk and page exist, because it only indexes pages that are
		// already attached; the single page gets index 0.
		manifest.addChapter(chapter);
		return manifest;
	}

	/**
	 * Reads manifest.xml from storage, fills a new manifest through SAX callbacks, validates it
	 * and records the chunk count; the finally block closes the stream even when parsing or
	 * validation throws.
	 */
	private static PublicationManifest parseManifest(BookStorage content) throws IOException, SAXException, Chapter.ValidationException {
        InputStream is = new BufferedInputStream(content.openFile("manifest.xml"));
        PublicationManifest manifest = new PublicationManifest();

        try {
            // ParseState is an inner class bound to this manifest, so state.manifest and the local
            // manifest are the same object.
            final ParseState state = manifest.new ParseState();

            // android.sax fires a listener only for an element at exactly its registered path
            // under module, so the chunk listener always runs inside an open chapter and the page
            // listener inside an open chunk.
            RootElement doc = new RootElement("module");
            Element uses = doc.getChild("uses-features");
            Element feature = uses.getChild("feature");
            Element chaptersRoot = doc.getChild("chapters");
            Element chapter = chaptersRoot.getChild("chapter");
            Element chunks = chapter.getChild("chunks");
            Element chunk = chunks.getChild("chunk");
            Element pages = chunk.getChild("pages");
            Element page = pages.getChild("page");
            Element blobs = chapter.getChild("blobs");
            Element blob = blobs.getChild("blob");
            Element image = blob.getChild("image");
            Element answerImage = blob.getChild("answer-image");
            Element karaoke = blob.getChild("karaoke");
            Element video = blob.getChild("video");
            Element quiz = blob.getChild("quiz");
            // Registered without listeners, so nothing here reacts to these elements and no blob
            // field is set from them.
            blob.getChild("cloze");
            Element animatedGif = blob.getChild("animation");
            blob.getChild("presentation");
            Element readerMenu = blob.getChild("reader-menu");
            Element tasks = chapter.getChild("tasks");
            Element task = tasks.getChild("task");

            Element selfEvaluation = doc.getChild("self-evaluation");

            Element storedTexts = doc.getChild("stored-texts");
            Element storedText = storedTexts.getChild("stored-text");

            doc.setStartElementListener(new StartElementListener() {
                public void start(Attributes attrs) {
                    // getValue returns null for a missing attribute; validate later rejects a null
                    // publication-code, title or revision-info.
                    state.manifest.publicationCode = attrs.getValue("publication-code");
                    state.manifest.title = attrs.getValue("title");
                    state.manifest.subtitle = attrs.getValue("subtitle");
                    state.manifest.description = attrs.getValue("description");
                    state.manifest.revisionInfo = attrs.getValue("revision-info");

                    // 2 for task-level progress, 3 otherwise
                    if ("task".equals(attrs.getValue("progress-granularity"))) {
                        state.manifest.progressGranularity = 2;
                    } else {
                        state.manifest.progressGranularity = 3;
                    }

                    // 100 for chapter-level contents, 101 otherwise
                    if ("chapter".equals(attrs.getValue("contents-granularity"))) {
                        state.manifest.contentsGranularity = 100;
                    } else {
                        state.manifest.contentsGranularity = 101;
                    }

                    state.manifest.lang = attrs.getValue("lang");

					// Malformed JSON is logged and leaves customData null instead of failing the
					// parse.
					String customDataStr = attrs.getValue("custom-data");
					if (customDataStr != null) {
						try {
							state.manifest.customData = new JSONObject(customDataStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Show keyboard shortcut hints in the page, unless the
					// manifest explicitly disables them.
					if ("false".equals(attrs.getValue("show-keyboard-prompts"))) {
						state.manifest.showKeyboardPrompts = false;
					} else {
						state.manifest.showKeyboardPrompts = true;
					}
				}
            });
            feature.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    state.manifest.featureCodes.add(attributes.getValue("code"));
                }
            });
            // The chapter index comes from chapters.size() at the start tag. Because addChapter
            // appends only at the end tag, the first chapter gets 0, the second 1, and so on.
            chapter.setElementListener(new ElementListener() {
                public void end() {
                    // End of a chapter, so add it to the publication
                    state.manifest.addChapter(state.chapter);
                    // Cleared so the next chapter starts fresh; addChapter has already indexed
                    // everything this chapter collected.
                    state.chapter = null;
                }
                public void start(Attributes attributes) {
                    // Start of a chapter, indexed by its position in the
                    // publication
                    state.chapter = new Chapter(
                            state.manifest.chapters.size(),
                            attributes.getValue("id"),
                            attributes.getValue("title"),
                            attributes.getValue("directory"));
                }
            });
            chunk.setElementListener(new ElementListener() {
                public void end() {
                    // End of a chunk, so stop adding pages to it
                    state.chunk = null;
                }
                // chunkCounter++ hands out the current value and then increments, so chunks are
                // numbered 0, 1, 2 across all chapters, and the counter ends equal to the number
                // of chunk elements.
                public void start(Attributes attributes) {
                    // Start of a chunk, so add it to the current chapter with
                    // a globally-ordered chunk index
                    state.chunk = state.chapter.addChunk(
                            attributes.getValue("id"),
                            attributes.getValue("title"),
                            attributes.getValue("code"),
                            state.chunkCounter++);
                }
            });
            page.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    String id = attributes.getValue("id");
                    String title = attributes.getValue("title");
                    // A page takes the directory of its enclosing chapter as its path, not an
                    // attribute of its own.
                    String path = state.chapter.path;
                    String filename = attributes.getValue("filename");
                    state.chunk.addPage(id, title, path, filename);
                }
            });
            // The blob is built at its start tag, and its child elements fill in sub-objects. Only
            // at the end tag is it tied to the current chapter and added to that chapter's
            // blobs.
            blob.setElementListener(new ElementListener() {
                // Every child element has filled the blob by now, so attaching it here gives
                // addChapter a complete blob; root copies the chapter's path.
                public void end() {
                    Chapter curChapter = state.chapter;
                    Chapter.Blob curBlob = state.blob;
                    curBlob.chapter = curChapter;
                    curBlob.root = curChapter.path;
                    curChapter.blobs.add(curBlob);
                    state.blob = null;
                }
                // Missing attributes are passed as null; validate checks id, filename and layout
                // later.
                public void start(Attributes attributes) {
                    state.blob = (
                            new Chapter.Blob(
                                    attributes.getValue("id"),
                                    attributes.getValue("filename"),
                                    attributes.getValue("layout"),
                                    attributes.getValue("layout-variant"),
                                    attributes.getValue("task-id")));
                }
            });
            // Each child listener from here on writes one sub-object of the blob that is open; a
            // repeated child of the same kind replaces the earlier one.
            image.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    state.blob.reference = (
                            new Chapter.Reference(
                                    attributes.getValue("path"),
                                    attributes.getValue("caption")));
                }
            });
            answerImage.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    state.blob.section = (
                            new Chapter.Section(
                                    attributes.getValue("question-image"),
                                    attributes.getValue("answer-image")));
                }
            });
            karaoke.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    state.blob.entry = (
                            new Chapter.Entry(
                                    attributes.getValue("audio-path"),
                                    attributes.getValue("subtitle-path"),
                                    attributes.getValue("image-dir"),
                                    attributes.getValue("text-size")));
                }
            });
            video.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    state.blob.tag = (
                            new Chapter.Tag(
                                    attributes.getValue("path")));
                }
            });
            // If several assessment quizzes appear in one chapter, the last one read sets the
            // chapter label.
            quiz.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    state.blob.toggles = (
                            new Chapter.Toggles(
                                    attributes.getValue("id"),
                                    attributes.getValue("is-assessment"),
                                    attributes.getValue("is-tracked")));
                    // Use the quiz id as the chapter label if assessment
                    if (state.blob.toggles.isAssessment) {
                        state.chapter.label = state.blob.toggles.quizId;
                    }
                }
            });
            animatedGif.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    state.blob.range = (
                            new Chapter.Range(
                                    attributes.getValue("width"),
                                    attributes.getValue("height")));
                }
            });
            // The blob is listed at once while its chapter link is still unset; the blob end tag
            // fills in that link on the same object.
            readerMenu.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    state.blob.menu = (
                            new Chapter.ReaderMenu(
                                    attributes.getValue("text"),
                                    attributes.getValue("overflow-icon"),
                                    attributes.getValue("platform")));
                    if (state.blob.menu.androidEnabled) {
                        state.manifest.readerMenuBlobs.add(state.blob);
                    }
                }
            });
            // A task belongs to the chapter that is open when it ends; addChapter later resolves
            // Blob.task links from taskId.
            task.setElementListener(new ElementListener() {
                public void end() {
                    // End of a task, so add it to the current chapter
                    state.chapter.tasks.add(state.task);
                    state.task = null;
                }
                public void start(Attributes attributes) {
                    state.task = (
                            new Chapter.Task(
                                    attributes.getValue("task-id"),
                                    state.chapter));
                }
            });

            selfEvaluation.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // Indices start at 1: the first self-evaluation element gets 1 and the second
                    // gets 2, so each scale's index equals its key.
                    final int index = state.manifest.selfEvaluationScales.size() + 1;
                    state.manifest.selfEvaluationScales.append(index, new SelfEvaluationScale(
                        index,
                        attributes.getValue("statement"),
                        attributes.getValue("low-label"),
                        attributes.getValue("high-label")
                    ));
                }
            });

            storedTexts.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // A second stored-texts element would replace both collections with new empty
                    // ones.
                    state.manifest.storedTexts = new ArrayList<StoredText>();
                    state.manifest.historicPolarKeys = new HashMap<String, String>();
                }
            });

            storedText.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    state.manifest.storedTexts.add(new StoredText(
                        attributes.getValue("key"),
                        "true".equals(attributes.getValue("synced")),
                        attributes.getValue("historic-polar-key")
                    ));

                    // Maps the historic key to the current key; if two entries share a historic
                    // key, the later one wins.
                    if (attributes.getValue("historic-polar-key") != null) {
                        state.manifest.historicPolarKeys.put(
                        attributes.getValue("historic-polar-key"),
                        attributes.getValue("key")
                        );
                    }
                }
            });

            // The bytes are decoded as UTF-8, whatever encoding the document declares.
            BufferedInputStream bis = new BufferedInputStream(is);
            Xml.parse(bis, Xml.Encoding.UTF_8, doc.getContentHandler());

            // Validation runs on the fully parsed tree before chunkCount is set; a failure
            // propagates to load, which discards this object.
            state.manifest.validate();

            // Example: two chapters with three and two chunk elements leave chunkCounter at 5.
            manifest.chunkCount = state.chunkCounter;

        } finally {
            is.close();
        }

        return manifest;
	}

	/**
	 * Must run after the chapter's chunks, pages, tasks and blobs are all attached, since it
	 * indexes them in one pass. Tasks are registered before blobs, so a blob can resolve a task
	 * from the same chapter.
	 */
	private void addChapter(Chapter c) {
		chapters.add(c);
		chaptersById.put(c.title, c);

		for (Chunk t : c.chunks) {
			for (Page u : t.pages) {
				// Example: if earlier chapters held 4 pages, this chapter's first page gets index
				// 4 and lands at position 4 of chunks.
				u.index = chunks.size();
				chunks.add(u);
				chunksById.put(u.pageId, u);
			}
		}

		for (Task t : c.tasks) {
			tasksById.put(t.taskId, t);
		}

		for (Blob b : c.blobs) {
			blobsById.put(b.blobName, b);
			if (b.toggles != null) {
				blobsByQuizId.put(b.toggles.quizId, b);
			}
			if (b.taskId != null) {
				// get returns null when no task with that id is known yet, which leaves b.task
				// null, and validate then skips it.
				b.task = tasksById.get(b.taskId);
			}
		}
	}

	/**
	 * Throws on the first problem found. It checks the header, then for each chapter its required
	 * attributes, chunks, blobs and tasks.
	 */
	private void validate() throws ValidationException {
		if (publicationCode == null) {
			throw new ValidationException("No publication code");
		}
		if (title == null) {
			throw new ValidationException("No title");
		}
		if (revisionInfo == null) {
			throw new ValidationException("No revision info");
		}

		if (chapters.size() == 0) {
			throw new ValidationException("No chapters");
		}

		for (Chapter c : chapters) {
			if (c.title == null) {
				throw new ValidationException("No id for chapter " + c.index);
			}
			if (c.displayName == null) {
				throw new ValidationException("No title for chapter " + c.index);
			}
			if (c.path == null) {
				throw new ValidationException("No directory for chapter " + c.index);
			}
			if (c.chunks.size() == 0) {
				throw new ValidationException("No chunks in chapter " + c.index);
			}

			for (Chunk t : c.chunks) {
				t.validate();
			}

			for (Blob b : c.blobs) {
				if (b.blobName == null) {
					throw new ValidationException("Blob with no id in chapter " + b.chapter.path);
				}
				if (b.fileName == null) {
					throw new ValidationException("No filename for blob " + b.blobName);
				}
				if (b.style == null) {
					throw new ValidationException("No layout for blob " + b.blobName);
				}
				// Layout and sub-element must agree both ways: a karaoke layout needs a karaoke
				// child, and a karaoke child needs that layout; video works the same way with its
				// child.
				if (b.entry != null && !b.style.equals("karaoke")) {
					throw new ValidationException("Incorrect layout (should be karaoke) for blob " + b.blobName);
				}
				if (b.entry == null && b.style.equals("karaoke")) {
					throw new ValidationException("Incorrect layout (should not be karaoke) for blob " + b.blobName);
				}
				if (b.tag != null && !b.style.equals("video")) {
					throw new ValidationException("Incorrect layout (should be video) for blob " + b.blobName);
				}
				if (b.tag == null && b.style.equals("video")) {
					throw new ValidationException("Incorrect layout (should not be video) for blob " + b.blobName);
				}
				// Sub-object checks are wrapped so that their exception becomes the cause of a
				// blob-level ValidationException naming the blob.
				try {
					if (b.reference != null && b.reference.path == null) {
						throw new ValidationException("No path for blob/image");
					}
					if (b.section != null && (b.section.questionImage == null)) {
						throw new ValidationException("No questionImage for blob/answer-image");
					}
					if (b.section != null && (b.section.answerImage == null)) {
						throw new ValidationException("No answerImage for blob/answer-image");
					}
					if (b.entry != null && (b.entry.audioPath == null)) {
						throw new ValidationException("No audioPath for blob/karaoke");
					}
					if (b.entry != null && (b.entry.subtitlePath == null)) {
						throw new ValidationException("No subtitlePath for blob/karaoke");
					}
					if (b.entry != null && (b.entry.imageDir == null)) {
						throw new ValidationException("No imageDir for blob/karaoke");
					}
					if (b.entry != null && (b.entry.textSize == null)) {
						throw new ValidationException("No textSize for blob/karaoke");
					}
					// Only medium or large are accepted; for example, "small" fails here.
					if (b.entry != null && (!b.entry.textSize.equals("medium") && !b.entry.textSize.equals("large"))) {
						throw new ValidationException("Invalid textSize for blob/karaoke: " + b.entry.textSize);
					}
					if (b.tag != null && (b.tag.value == null)) {
						throw new ValidationException("No videoPath for blob/answer-image");
					}
					if (b.toggles != null && (b.toggles.isAssessment) && (b.toggles.isTracked)) {
						throw new ValidationException("Quiz blob with both is-assessment and is-tracked");
					}
					// A width or height of -1 is rejected as missing.
					if (b.range != null && (b.range.width == -1)) {
						throw new ValidationException("No width for blob/animation");
					}
					if (b.range != null && (b.range.height == -1)) {
						throw new ValidationException("No height for blob/animation");
					}
					if (b.menu != null && (b.menu.text == null)) {
						throw new ValidationException("No text for blob/reader-menu");
					}
					// Checks the task that addChapter linked; if that task belongs to this
					// chapter, the task loop below checks it again.
					if (b.task != null) {
						b.task.validate();
					}
				} catch (ValidationException e) {
					throw new ValidationException("Invlid sub-type for blob" + b.blobName, e);
				}
			}

			for (Task t : c.tasks) {
				t.validate();
			}
		}
	}

	/**
	 * Holds the element open at each level while SAX callbacks run. chapter, chunk, blob and task
	 * are set at a start tag and reset to null at the matching end tag, while chunkCounter only
	 * grows.
	 */
	final class ParseState {
		boolean done = false;
		Chapter chapter;
		Chunk chunk;
		Chapter.Blob blob;
		Chapter.Task task;
		int chunkCounter = 0;
		PublicationManifest manifest = PublicationManifest.this;
	}

	/**
	 * Removes the specified publication from the cached manifest list, ensuring
	 * any subsequent call to {@link #load} will cause the specified manifest
	 * to be re-read.
	 */
	public static void evict(String publicationCode) {
		// Keyed by publication code, which for cached entries equals the folder name that load
		// looks up.
		PublicationManifest.publicationCache.remove(publicationCode);
	}

	/**
	 * Clears the set of cached manifests stored by {@link #load}, so that all
	 * subsequent calls to {@link #load} re-read the manifest file.
	 */
	public static void clearCache() {
		PublicationManifest.publicationCache.clear();
	}

	/**
	 * Gets an unmodifiable list of the stored texts declared by a publication.
	 * @return A list, or {@code null} if the manifest has no stored texts
	 * section.
	 */
    public List<StoredText> getStoredTexts() {
		// Callers get a read-only view, so the manifest's own list cannot be changed through it.
		return this.storedTexts == null ? null : Collections.unmodifiableList(this.storedTexts);
	}

	/**
	 * Gets a chunk by its page ID.
	 * @param pageId The ID of the chunk to get.
	 * @return The specified chunk.
	 * @throws NotFoundException The specified chunk ID was not found.
	 */
    public Page getChunkById(String pageId) throws NotFoundException {
		// Looks up a page by its pageId; if two pages share an id, the last one added is returned.
		Page result = this.chunksById.get(pageId);
		if (result == null) {
			throw new NotFoundException();
		}
		return result;
	}

	/**
	 * A static utility for getting the global index of a chunk.
	 * @param chunk A chunk within a published content item.
	 * @return The global index of this chunk.
	 */
	public static int getChunkIndex(Page chunk) {
		// The index set by addChapter, which equals the page's position in chunks.
		return chunk.index;
	}

	/**
	 * Gets a chunk from a published content item.
	 * @param index The ordered index of the chunk to get.
	 * @return The specified chunk.
	 * @throws NotFoundException The specified chunk was not found.
	 */
    public Page getChunk(int index) throws NotFoundException {
		// A negative or too-large index makes ArrayList.get throw, and that is turned into
		// NotFoundException.
		try {
			return this.chunks.get(index);
		} catch (IndexOutOfBoundsException e) {
			throw new NotFoundException();
		}
	}

    /**
     * List positions match Chapter index values because chapters are appended in document order.
     */
    public Chapter getChapter(int chapterIndex) throws NotFoundException {
		try {
			return this.chapters.get(chapterIndex);
		} catch (IndexOutOfBoundsException e) {
			throw new NotFoundException();
		}
	}

    /**
     * Keyed by Chapter.title, the value that validate reports as the chapter's id.
     */
    public Chapter getChapterById(String title) throws NotFoundException {
		Chapter result = this.chaptersById.get(title);
		if (result == null) {
			throw new NotFoundException();
		}
		return result;
	}

    /**
     * Blobs from all chapters share one map keyed by blobName.
     */
    public Blob getBlobById(String blobName) throws NotFoundException {
		Blob result = this.blobsById.get(blobName);
		if (result == null) {
			throw new NotFoundException();
		}
		return result;
	}

	/**
	 * Checks if the specified feature code is declared at publication level.
	 * @param featureCode An arbitrary feature code to test.
	 * @return True if the feature is declared by the publication, false if the
	 * specified feature is not present.
	 */
	public boolean hasFeature(String featureCode) {
		// A null code matches if some feature element had no code attribute.
		return (this.featureCodes.contains(featureCode));
	}
}

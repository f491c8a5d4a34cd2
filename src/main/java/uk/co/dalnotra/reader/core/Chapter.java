/*
 * In-memory model of one chapter: a Chapter owns ordered lists of Chunks, each holding Pages, plus
 * Tasks and Blobs, and chunks, pages and tasks keep back-references to their chapter. Chunks are
 * created through addChunk, which numbers them in insertion order, and pages through
 * Chunk.addPage. validate on Chunk and Task throws a ValidationException naming the first missing
 * required field. Blob resolves a layout name and variant to a layout resource and carries small
 * value objects such as Toggles, Range and ReaderMenu.
 */
package uk.co.dalnotra.reader.core;

import uk.co.dalnotra.reader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A chapter made of chunks of pages, plus tasks and blobs; the lists start empty and are filled
 * after construction.
 */
public final class Chapter
{
  public int index;
  public String title;
  public String displayName;
  public String path;
  public List<Chunk> chunks;
  public List<Task> tasks;
  public List<Blob> blobs;

  public String label = null;

  /**
   * The key argument is stored as title and name as displayName, which toString returns.
   */
  public Chapter(int index, String key, String name, String path)
  {
    chunks = new ArrayList<Chunk>();
    blobs = new ArrayList<Blob>();
    tasks = new ArrayList<Task>();
    this.title = key;
    this.index = index;
    this.displayName = name;
    this.path = path;
  }

  /**
   * Picks a chunk uniformly, then a page uniformly inside it, so with chunks of 1 and 9 pages the
   * single page comes back half the time. nextInt throws IllegalArgumentException when chunks is
   * empty or the chosen chunk has no pages.
   */
  public final String randomPageId()
  {
    Random rand = new Random();
    Chunk  chunk = chunks.get(rand.nextInt(chunks.size()));

    return chunk.pages.get(rand.nextInt(chunk.pages.size())).pageId;
  }

  public final Chunk addChunk(String chunkId, String title, String caption, int sortOrder)
  {
    // The index is the list size before adding, so chunks are numbered 0, 1, 2 in insertion order;
    // sortOrder is kept separately as given.
    Chunk result = new Chunk(chunkId, title, caption, this, chunks.size(), sortOrder);

    chunks.add(result);
    return result;
  }

  @Override public final String toString()
  {
    return displayName;
  }

  public final static class Chunk
  {
    public String chunkId;
    public String title;
    public String caption;
    public int    index;
    public int    sortOrder;
    public List<Page> pages;
    private Chapter chapter;

    public Chunk(String chunkId, String title, String caption, Chapter chapter, int index, int sortOrder)
    {
      pages = new ArrayList<Page>();
      this.chunkId = chunkId;
      this.title = title;
      this.caption = caption;
      this.chapter = chapter;
      this.index = index;
      this.sortOrder = sortOrder;
    }

    /**
     * Checks stop at the first failure; caption is never required, for the chunk or its pages.
     */
    public final void validate() throws ValidationException
    {
      if (chunkId == null) throw new ValidationException("Chunk with no id in chapter " + chapter.title);
      if (title == null) throw new ValidationException("No title for chunk " + chunkId);
      if (pages.size() == 0) throw new ValidationException("No pages in chunk " + chunkId);
      for (Page page : pages)
      {
        if (page.pageId == null) throw new ValidationException("Page with no id in chapter " + page.chapter.path);
        if (page.title == null) throw new ValidationException("No title for page " + page.pageId);
        if (page.fileName == null) throw new ValidationException("No filename for [page " + page.pageId);
      }
    }

    /**
     * The new page gets this chunk and its chapter as back-references; its index stays at -1.
     */
    public final void addPage(String id, String title, String caption, String fileName)
    {
      Page page = new Page(id, title, caption, fileName, chapter, this);

      pages.add(page);
    }
  }

  public final static class Page
  {
    public String pageId;
    public String title;
    public String caption;
    public String fileName;
    /**
     * No constructor assigns it, so it holds -1 until set directly.
     */
    public int    index = -1;
    public Chapter chapter;
    public Chunk  chunk;

    public Page(String pageId,
                String title,
                String caption,
                String fileName,
                Chapter chapter,
                Chunk chunk)
    {
      this.pageId = pageId;
      this.title = title;
      this.caption = caption;
      this.fileName = fileName;
      this.chapter = chapter;
      this.chunk = chunk;
    }

    @Override public final String toString()
    {
      return this.title;
    }
  }

  public final static class Task
  {
    public String  taskId;
    public Chapter chapter;

    public Task(String taskId, Chapter chapter)
    {
      this.taskId = taskId;
      this.chapter = chapter;
    }

    /**
     * Only the id is required; the chapter is used just to name it in the message.
     */
    public final void validate() throws ValidationException
    {
      if (taskId == null) throw new ValidationException("Task with no id in chapter " + chapter.title);
    }

    @Override public final String toString()
    {
      return "Task: " + taskId;
    }
  }

  public final static class ValidationException extends Exception
  {
    public ValidationException(String message)
    {
      super(message);
    }

    public ValidationException(String message, Throwable throwable)
    {
      super(message, throwable);
    }
  }

  public final static class ReaderMenu
  {
    public boolean androidEnabled = false;
    public String  text;
    public String  overflowIcon;

    /**
     * null platforms enables the item; otherwise overflowIcon must be non-null, because
     * overflowIcon.equals is called on it.
     */
    public ReaderMenu(String text, String overflowIcon, String platforms)
    {
      this.text = text;
      this.overflowIcon = overflowIcon;
      if (platforms==null)
      {
        androidEnabled = true;
      }
      else if (!overflowIcon.equals("icon_help"))
      {
        // With a non-null platforms string, an item whose icon is "icon_help" stays disabled;
        // otherwise the comma-separated list is scanned for an exact "android" entry, so
        // "ios,android" enables it but "ios, android" does not.
        String[] platformValues = platforms.split(",");
        for (String value : platformValues)
        {
          if ("android".equals(value))
          {
            this.androidEnabled = true;
            break;
          }
        }
      }
    }

    @Override public final String toString()
    {
      return "Menu: " + text;
    }
  }

  public final static class Tag
  {
    public String value;

    public Tag(String value)
    {
      this.value = value;
    }

    @Override public final String toString()
    {
      return this.value;
    }
  }

  public final static class Entry
  {
    public String audioPath;
    public String subtitlePath;
    public String textSize;
    public String imageDir;

    /**
     * The third argument is imageDir and the fourth textSize, the reverse of the field order.
     */
    public Entry(String audioPath, String subtitlePath, String imageDir, String textSize)
    {
      this.audioPath = audioPath;
      this.subtitlePath = subtitlePath;
      this.imageDir = imageDir;
      this.textSize = textSize;
    }

    @Override public final String toString()
    {
      return this.subtitlePath;
    }
  }

  public final static class Section
  {
    public String questionImage;
    public String answerImage;

    public Section(String questionImage, String answerImage)
    {
      this.questionImage = questionImage;
      this.answerImage = answerImage;
    }

    @Override public final String toString()
    {
      return this.questionImage;
    }
  }

  public final static class Reference
  {
    public String path;
    public String caption;

    public Reference(String path, String caption)
    {
      this.path = path;
      this.caption = caption;
    }

    @Override public final String toString()
    {
      return this.path;
    }
  }

  public final static class Range
  {
    public int width = -1;
    public int height = -1;

    /**
     * Both values parse or both end up -1: width "640" with height "abc" leaves width -1 too,
     * because the catch resets it; a null string also throws NumberFormatException here.
     */
    public Range(String width, String height)
    {
      try
      {
        this.width = Integer.parseInt(width);
        this.height = Integer.parseInt(height);
      }
      catch (NumberFormatException e)
      {
        this.width = -1;
        this.height = -1;
      }
    }
  }

  public final static class Toggles
  {
    public String quizId;
    public Boolean isAssessment;
    public Boolean isTracked;

    public Toggles(String quizId, String isAssessment, String isTracked)
    {
      this.quizId = quizId;
      // Only the exact lowercase string "true" gives true; null or "TRUE" give false, so these
      // boxed fields are never null after construction.
      this.isAssessment = "true".equals(isAssessment);
      this.isTracked = "true".equals(isTracked);
    }
  }

  public final static class Blob
  {
    /**
     * Keys are either a bare layout name or "layout/variant" for a variant with its own resource.
     */
    private static final Map<String, Integer> LAYOUTS;
    static
    {
      LAYOUTS = new HashMap<String, Integer>();

      LAYOUTS.put("simple",          R.layout.blob_layout_simple_activity);
      LAYOUTS.put("caption",         R.layout.blob_layout_caption_activity);
      LAYOUTS.put("karaoke",         R.layout.blob_layout_karaoke_activity);
      LAYOUTS.put("video",           R.layout.blob_layout_video_activity);
      LAYOUTS.put("square",          R.layout.blob_layout_square_activity);
      LAYOUTS.put("square/nocaption",R.layout.blob_layout_square_nocaption_activity);
    }

    /**
     * Not set by the constructor; getPath and resolve prepend it, so it must be assigned before
     * they are called.
     */
    public String root;
    public Chapter chapter;
    public String blobName;
    public String fileName;
    public String style;
    public String variant;
    public Integer layoutResId;
    public Task task;
    /**
     * Only the id is stored here; the task field is left null by the constructor.
     */
    String taskId;
    public Toggles toggles;
    public Reference reference;
    public Section section;
    public Entry entry;
    public Tag tag;
    public ReaderMenu menu;
    public Range range;

    public Blob(String blobName, String fileName, String layout, String variant, String taskId)
    {
      this.blobName = blobName;
      this.fileName = fileName;
      this.style = layout;
      this.variant = variant;

      // Lookup order is "layout/variant", then the bare layout, then the simple layout: "square"
      // with "nocaption" gives the square nocaption layout, "square" with "wide" gives square, and
      // "grid" gives simple.
      if (variant != null)
      {
        this.layoutResId = LAYOUTS.get(layout + "/" + variant);
      }
      if (this.layoutResId == null)
      {
        this.layoutResId = LAYOUTS.get(layout);
      }
      if (this.layoutResId == null)
      {
        this.layoutResId = R.layout.blob_layout_simple_activity;
      }

      this.taskId = taskId;
    }

    /**
     * Joins with one slash: root "books/a" and fileName "p1.html" give "books/a/p1.html".
     */
    public final String getPath()
    {
      return this.root + "/" + this.fileName;
    }

    /**
     * Same join as getPath but with a caller-supplied relative url instead of fileName.
     */
    public final String resolve(String url)
    {
      return this.root + "/" + url;
    }
  }
}

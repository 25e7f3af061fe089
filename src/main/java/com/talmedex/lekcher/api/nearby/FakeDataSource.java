/*
 * Produces made-up presentations, quiz questions and cached face bitmaps from fixed tables and
 * random generators. initFakeData sets the loaded flag and fills the pending queue through
 * takePresentation. It then builds a memory-bounded LruCache and decodes each face drawable into
 * it under keys pic0, pic1 and so on; getCachedBitmap and cacheBitmap need that cache to exist
 * first. takePresentation hands out queued presentations before building new ones. Each new one
 * draws a topic, a preview slot and a colour from separate cursors and generators kept in static
 * fields. createQuestion, an instance method, picks option and question text from the instance's
 * paragraph list.
 */
package com.talmedex.lekcher.api.nearby;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.util.LruCache;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.ui.ColorUtils;
import com.talmedex.lekcher.app.ui.preview.PreviewIcons;

import java.util.Random;
import java.util.Vector;

/**
 * This class is used just for fake data in slides.
 */
public class FakeDataSource {

	/**
	 * Largest heap the runtime will try to use, converted from bytes to kilobytes so it is in the
	 * same unit that sizeOf reports.
	 */
	static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * The thumbnail cache may hold up to an eighth of the heap; for a 256 MB heap that is 262144 /
	 * 8 = 32768 KB.
	 */
	static final int cacheSize = maxMemoryKb / 8;
    
	/**
	 * Four people as alternating entries: each even index holds a name and the odd index after it
	 * holds that person's address.
	 */
	static final String[] contactEntries = {"Oliver Brandt", "oliver.brandt@mail.example",
			"Clara Weiss", "clara.weiss@mail.example",
			"Peter Lund", "peter.lund@mail.example",
			"Marco Vale", "marco.vale@mail.example"
	};
	/**
	 * Refers to the same array as ColorUtils.colorNames rather than a copy, so both see any
	 * change; nextColorName and getColorName index into it.
	 */
	private static String[] colorNames = ColorUtils.colorNames;
	/**
	 * Six topics that nextTopic hands out in order, starting from a random position.
	 */
	private static String[] sessionTopics = {"Anthropology and Museum Ethnography", "Earth Sciences",
		"Linguistics, Philology and Phonetics", "Medical Grand Rounds", "Social Policy and Intervention",
			"History of Art" };
	
	/**
	 * Eleven drawable ids; initFakeData decodes them in this order, so the one at position n is
	 * cached under the key pic followed by n.
	 */
	private static int[] faceImages = {R.drawable.face_sarah_ogden, R.drawable.face_amy_gill, R.drawable.face_anne_short, R.drawable.face_boris_hemmings,
		R.drawable.face_emma_simpson, R.drawable.face_lauren_ellison, R.drawable.face_liam_wright, R.drawable.face_irene_slater, R.drawable.face_anthony_morgan,
	R.drawable.face_jan_hudson, R.drawable.face_stephanie_thomson};
	
	/**
	 * Null until initFakeData builds it, so cacheBitmap and getCachedBitmap throw
	 * NullPointerException if called before that.
	 */
	private static LruCache<String,Bitmap> thumbnailCache;
	
	/**
	 * Eleven names, as many as faceImages has entries.
	 */
	private static String[] presenterNames = {"Nina Holt", "Clara Weiss", "Lena Frost", "Victor Mall",
    	"Rosa Fenn", "Ivy Carden", "Tom Becker", "Hanna Rowe", "Felix Dorn",
    	"Ruth Pike", "Greta Moss" };
	
	/**
	 * Created by the first takePresentation call that has to build a presentation; it supplies the
	 * three numbers that call draws in the range 0 to 9999.
	 */
	private static Random random;
	
	private static int colorIndex = -1;
	
	/**
	 * Index of the last colour returned by nextColorName; it is -1 only until the first call seeds
	 * it.
	 */
	private static int colorCursor = -1;
	/**
	 * Created on the first nextColorName call and used only to choose the starting colour; later
	 * calls just step the cursor.
	 */
	private static Random colorRandom;
	
	/**
	 * Index of the last topic returned by nextTopic; it is -1 only until the first call seeds it.
	 */
	private static int topicCursor = -1;
	/**
	 * Like colorRandom, only picks the starting topic.
	 */
	private static Random topicRandom;
	
	/**
	 * Separate generator for preview slots, created on first use by randomPreviewIndex.
	 */
	private static Random slotRandom;
	
	/**
	 * Static, so every instance shares it even though each instance has its own paragraph array;
	 * createQuestion creates it and nextParagraph relies on it.
	 */
	private static Random textRandom;
	
	/**
	 * Set by initFakeData and never cleared in this class, so it records that fake data was
	 * requested at least once.
	 */
	public static boolean fakeDataLoaded = false;
	
	/**
	 * Presentations built ahead of time; takePresentation removes from the front, so they come out
	 * in the order they were added. Vector synchronizes each add and remove on its own.
	 */
	static Vector<RemotePresentation> pendingPresentations = new Vector<RemotePresentation>();
	
	/**
	 * These are used to create random text in debug simulations.
	 */
	public String[] loremParagraphs = {
			"Lorem ipsum dolor sit amet, consectetur adipiscing elit. Sed facilisis neque et "
			+ "elit imperdiet, eget scelerisque est blandit. Nam suscipit diam ligula, "
			+ "et mollis risus varius interdum. Aliquam id lacus dui. Fusce vitae odio "
			+ "turpis. Proin blandit diam ex, ut aliquam tortor dictum a. Phasellus quis "
			+ "enim id justo commodo rhoncus. Cras sit amet lacus finibus, blandit tortor "
			+ "rhoncus, aliquam felis.",
			"Ut molestie, nulla vehicula sodales efficitur, quam diam aliquam mauris, "
			+ "cursus aliquet metus nunc in est. Praesent fringilla, massa at mollis "
			+ "suscipit, lectus augue porta orci, et fringilla diam diam sed libero. "
			+ "Fusce massa est, cursus in eleifend vel, dictum quis lacus. Aenean eget "
			+ "interdum lacus. Donec sit amet mauris et lorem posuere dictum. Morbi ex "
			+ "nunc, dignissim vitae odio sit amet, dapibus ullamcorper nunc. In at leo "
			+ "eget diam suscipit condimentum et condimentum metus. Nunc ornare, odio eget "
			+ "molestie luctus, velit ex tristique nisi, eget lobortis ante ex in diam. Aenean "
			+ "varius sem quis egestas bibendum. Morbi id elit sed felis tempor porttitor non "
			+ "vitae sem. Morbi vulputate at quam eu pretium. Proin ac aliquet mauris. "
			+ "Mauris scelerisque in orci sit amet laoreet. Nam eget vulputate magna.",
			"Duis nec commodo libero, commodo aliquam nibh. Sed vel lacus a mauris viverra "
			+ "tristique. Fusce tristique sit amet leo id eleifend. Etiam sit amet nunc ac nibh "
			+ "eleifend volutpat. Sed nec augue non felis porta aliquam id in enim. Suspendisse "
			+ "leo quam, venenatis non turpis vitae, lacinia ullamcorper enim. Suspendisse auctor "
			+ "ante enim, eu tincidunt tortor cursus vitae. Sed at diam porta elit posuere porta "
			+ "nec fringilla purus. Donec ut erat euismod, placerat ipsum id, tempus nunc. Fusce "
			+ "sollicitudin, dui a ullamcorper finibus, mauris velit semper erat, a sodales neque "
			+ "mi eget quam. Donec dui erat, mollis in ex vitae, dictum auctor augue.",
			"Donec neque nibh, rhoncus eget vulputate finibus, ornare ac odio. Curabitur eu ex a "
			+ "orci hendrerit tempor. Donec bibendum ullamcorper lorem a accumsan. Vivamus quis mollis "
			+ "ligula, sed placerat lectus. Maecenas ac finibus elit. Phasellus luctus, elit id "
			+ "porttitor tincidunt, sem tortor tincidunt orci, sed iaculis enim odio sit amet augue. "
			+ "Nam non aliquet mauris. Sed tempus posuere metus, in vulputate urna placerat tincidunt. "
			+ "Maecenas vestibulum ultricies massa, eget lacinia tortor mattis et. Phasellus et "
			+ "risus in orci fermentum pharetra et vestibulum nulla. Cras at turpis nec erat porta "
			+ "porta. Mauris luctus accumsan metus, quis semper urna maximus maximus. Maecenas at "
			+ "dolor quis metus sollicitudin varius. Donec a efficitur libero, sed suscipit enim. "
			+ "Ut sit amet tellus at massa aliquam pellentesque eu in dolor. Ut luctus tristique "
			+ "turpis consectetur mollis.",
			"Ut nec lectus mauris. Nam scelerisque mauris a bibendum bibendum. Morbi varius, arcu "
			+ "at eleifend pharetra, tortor neque porttitor elit, a pharetra libero nisi eget massa. "
			+ "Cras ac libero ut dolor auctor tempus et et orci. Mauris molestie sem eu erat tempor, "
			+ "venenatis viverra est elementum. Praesent et elementum neque. Proin non diam ac lorem "
			+ "mollis dignissim ut non metus. Sed et lacinia orci, rutrum euismod tortor. Morbi "
			+ "turpis lacus, condimentum vitae purus vitae, facilisis ultrices augue. Donec mattis "
			+ "quis augue quis laoreet. Aenean fringilla justo ac metus lacinia, gravida condimentum "
			+ "ante ullamcorper. Phasellus urna ligula, luctus vel porttitor eget, pharetra vitae "
			+ "nunc. Sed lobortis urna quis auctor blandit.",
			"Morbi sapien ante, lobortis quis diam non, egestas gravida nibh. Lorem ipsum dolor "
			+ "sit amet, consectetur adipiscing elit. Sed non varius lorem. Mauris vel ligula ante. "
			+ "Donec dolor erat, tempus elementum sollicitudin et, posuere quis nisi. Nam et leo a "
			+ "odio interdum aliquet eget vitae erat. Maecenas consectetur cursus congue. Vestibulum "
			+ "libero ex, aliquam vel tellus ut, lacinia tincidunt tellus. Integer pharetra porttitor "
			+ "lacus vel pulvinar. Sed sed dui a velit facilisis bibendum ut in eros. Vivamus luctus "
			+ "ante eu felis accumsan, sit amet ultricies metus efficitur. Pellentesque habitant "
			+ "morbi tristique senectus et netus et malesuada fames ac turpis egestas. In rhoncus "
			+ "volutpat sollicitudin.",
			"In euismod justo orci, sit amet ornare diam gravida id. Nullam eu sapien id urna molestie "
			+ "molestie. Curabitur maximus mi odio, at eleifend sapien ultricies iaculis. Proin neque "
			+ "tellus, facilisis a velit at, vestibulum pellentesque lorem. In pellentesque nunc vitae "
			+ "elit fringilla venenatis. Etiam eu eros ut lorem ultrices venenatis. Cras turpis nulla, "
			+ "interdum porta odio tempor, pellentesque tristique massa. In rutrum, turpis ac porttitor "
			+ "luctus, dui eros hendrerit ex, non lobortis ligula nunc eget nunc. In vel euismod enim."
			+ " Proin sed ante sollicitudin, dapibus quam vitae, convallis dolor. Pellentesque lobortis"
			+ " magna pretium, iaculis quam nec, lobortis m",
			"Mauris luctus sapien ligula, nec vehicula sem cursus vel. Nullam sed augue ut dui dapibus "
			+ "scelerisque. Integer vitae ante eget est bibendum euismod non in tortor. Mauris mattis "
			+ "tellus tellus, ut ullamcorper elit pharetra eu. Mauris nec metus feugiat, tincidunt libero "
			+ "ut, tempus velit. Vivamus eu dictum leo. Etiam nunc sem, suscipit a leo a, fringilla blandit "
			+ "massa.",
			"In hac habitasse platea dictumst. Cras nisl sem, facilisis sed nisi eget, sagittis iaculis "
			+ "libero. Aenean consequat justo faucibus odio elementum scelerisque. Donec nec sollicitudin "
			+ "leo. Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis "
			+ "egestas. Praesent interdum ornare consectetur. Nulla pretium nibh quis leo sagittis, quis "
			+ "accumsan nisi interdum.",
			"Integer pharetra velit in erat consequat, sit amet lobortis ipsum venenatis. Praesent nibh "
			+ "nunc, mollis nec dignissim id, tristique eget nisi. Morbi pulvinar metus vitae sem cursus "
			+ "facilisis. Morbi eget erat tempor, pulvinar ligula eget, tincidunt enim. Vivamus quis "
			+ "tempus sapien. In nec felis ac diam tempus mattis. Maecenas pharetra at orci quis finibus. "
			+ "Vestibulum semper mauris at quam lobortis, at auctor tortor vulputate. Nulla ac diam vel "
			+ "urna hendrerit condimentum mattis non libero. Aliquam erat volutpat. Aenean facilisis, "
			+ "sem ut dapibus congue, nibh sem imperdiet nisl, in interdum leo purus ac dolor. Etiam "
			+ "dictum tincidunt mauris, quis malesuada turpis condimentum sit amet. Sed fringilla orci "
			+ "gravida mi iaculis pulvinar. Morbi eget lacus pharetra, lobortis magna non, molestie "
			+ "tellus. Sed suscipit neque nec faucibus rhoncus. Duis feugiat leo nunc, lacinia gravida "
			+ "lectus pulvinar fermentum.",
			"Proin imperdiet elementum odio, vitae auctor tortor. Cras sodales rutrum neque, id "
			+ "sollicitudin massa eleifend nec. Quisque porttitor quam et ante aliquet, ac varius "
			+ "massa iaculis. Morbi mauris nisi, fermentum ac sem non, lacinia molestie orci. Ut "
			+ "sollicitudin sit amet felis quis venenatis. Suspendisse vel magna leo. Sed sit "
			+ "amet lorem fermentum, vulputate dui id, tempor tortor. In id sapien convallis, "
			+ "fermentum lectus ac, finibus enim. Phasellus sapien nisl, placerat eget cursus "
			+ "vitae, consectetur eget quam. Mauris malesuada viverra mollis. Nullam eleifend, "
			+ "sem a vestibulum accumsan, purus est cursus ipsum, vitae tincidunt ante est "
			+ "vel quam. Maecenas sollicitudin rhoncus ligula, eu ultrices tortor. Pellentesque "
			+ "vulputate egestas pulvinar.",
			"Etiam nec volutpat ipsum. Nulla a odio maximus, tempus risus vel, pretium nulla. "
			+ "Aenean dolor dolor, ornare et sem pretium, accumsan porta enim. Praesent hendrerit "
			+ "magna sed nulla tempus laoreet. Aenean nec diam mauris. Mauris vulputate, ex at "
			+ "euismod maximus, lorem purus pulvinar tortor, eget tristique leo augue at felis. "
			+ "Praesent a sem a nunc consequat scelerisque at ut mi. Phasellus facilisis, ligula "
			+ "ut congue ullamcorper, dolor felis convallis nunc, in luctus ante urna eget magna. "
			+ "Maecenas blandit tincidunt lectus, ut sodales ipsum molestie sed. Aliquam consequat "
			+ "felis nulla, ut pharetra elit vehicula id. Integer aliquet nibh orci, pellentesque "
			+ "scelerisque urna accumsan eget. Proin sollicitudin ornare ornare. Vestibulum eget "
			+ "auctor orci, eget tristique velit. Aliquam eu elit quis sapien elementum aliquam."
			+ " Proin elementum pharetra mi ac sodales.",
			"Ut sagittis fringilla augue eu rhoncus. Integer purus massa, euismod quis nunc et, "
			+ "dapibus volutpat velit. Mauris est mauris, bibendum quis nibh non, dignissim pharetra "
			+ "nulla. Donec interdum augue a eros porttitor finibus. Integer sit amet rutrum risus. "
			+ "Pellentesque nec mauris non ex porttitor vehicula. Class aptent taciti sociosqu ad "
			+ "litora torquent per conubia nostra, per inceptos himenaeos. Morbi id turpis in velit "
			+ "lacinia commodo quis non nisl. Nulla vitae justo vitae nulla tincidunt laoreet sit "
			+ "amet id lectus.",
			"Sed vulputate dictum dui, sit amet auctor enim dapibus at. Nulla facilisi. Pellentesque "
			+ "vitae sem eu ante ornare luctus. Etiam finibus massa sit amet urna hendrerit, eu "
			+ "malesuada ex ultricies. Cras ornare purus nec elit mollis dictum. Vivamus dictum ex "
			+ "quis arcu rhoncus rutrum. Nullam rutrum sagittis mi eu tincidunt. Mauris placerat "
			+ "congue eleifend. Duis purus massa, tempus et odio eu, varius feugiat nisi. Sed "
			+ "venenatis ut magna sed varius. Donec commodo pretium est. Nunc ut enim et dui gravida "
			+ "luctus.",
			"Aliquam vitae neque luctus, gravida magna nec, facilisis eros. Cras ligula urna, "
			+ "convallis quis tellus in, posuere ultricies erat. Duis vestibulum aliquam dolor. "
			+ "Nam porta hendrerit urna. Quisque scelerisque a metus in dignissim. Phasellus a "
			+ "blandit enim. Sed in vehicula est. Nulla tempus nec nibh ac varius. Integer eu est "
			+ "mi. Praesent vel leo vel diam consectetur euismod a id sem. Integer non efficitur "
			+ "augue, cursus blandit enim.",
			"Maecenas ex enim, mattis sollicitudin laoreet fringilla, sagittis ac risus. Vestibulum "
			+ "cursus libero id vestibulum condimentum. Nulla facilisi. Sed ultrices nunc in suscipit "
			+ "convallis. Donec eu aliquet dolor. Pellentesque habitant morbi tristique senectus et "
			+ "netus et malesuada fames ac turpis egestas. Fusce condimentum risus eget felis aliquet, "
			+ "dictum placerat felis fermentum. Pellentesque habitant morbi tristique senectus et netus "
			+ "et malesuada fames ac turpis egestas. Integer mattis aliquet pretium.",
			"Nunc massa est, scelerisque at lacus quis, aliquet condimentum sapien. Mauris rhoncus "
			+ "velit ac arcu efficitur, non dapibus ipsum aliquet. Mauris id interdum eros. "
			+ "Suspendisse at scelerisque leo. Ut a lacinia odio. Integer rutrum efficitur mi, "
			+ "eget finibus quam aliquam vitae. Cras vitae mi a mauris volutpat aliquam non non "
			+ "elit. Proin ac hendrerit quam. In vitae sem vel eros tristique vulputate. Quisque "
			+ "facilisis sed turpis sed placerat. Vestibulum et odio dolor. Quisque euismod arcu ac "
			+ "porttitor feugiat. Nam odio sapien, venenatis eu ex at, accumsan pharetra ex. "
			+ "Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis "
			+ "egestas.",
			"Morbi auctor ut orci quis convallis. Sed nulla justo, sollicitudin eu ligula at, "
			+ "sollicitudin lacinia magna. Donec elementum elit quis nunc ultricies bibendum. "
			+ "Curabitur dictum leo lorem, vitae tincidunt tellus vulputate tincidunt. Vivamus id "
			+ "eros ultricies, porttitor eros id, luctus orci. Etiam id euismod est. Suspendisse non "
			+ "dui laoreet odio aliquam dapibus sit amet eget nibh. Morbi auctor ipsum ac cursus "
			+ "fermentum. Nullam quis ante nunc. Sed nisl enim, eleifend vitae urna ut, condimentum "
			+ "imperdiet lorem. Suspendisse porta tempor purus, a egestas nisi commodo in. Nunc eget "
			+ "convallis massa. Proin vel arcu dolor.",
			"Vestibulum posuere diam ac dictum vestibulum. Curabitur sagittis mattis dapibus. Donec "
			+ "rutrum blandit ornare. Cras ut tortor eleifend, pellentesque nulla eget, euismod odio. "
			+ "Phasellus ligula dolor, rhoncus sed magna ut, laoreet rutrum ipsum. Phasellus gravida, "
			+ "metus in pulvinar fringilla, arcu massa fermentum justo, non commodo lorem lacus sed "
			+ "velit. Fusce ac eleifend lectus. Integer maximus arcu massa, at dignissim risus "
			+ "efficitur in. Vestibulum vitae rhoncus diam. Vivamus eleifend, ligula at tristique "
			+ "faucibus, nulla ante volutpat odio, eu pellentesque purus mauris quis metus. Nulla "
			+ "laoreet, nunc interdum venenatis sodales, est magna lobortis lacus, ut pretium nibh "
			+ "tellus vitae ex. Mauris ut interdum sem, et sagittis nulla. Etiam laoreet lacus at "
			+ "nisl ullamcorper, a ullamcorper sem pellentesque. Nulla posuere nisi vitae gravida "
			+ "ornare.",
			"Pellentesque semper nisl vitae lorem pharetra, in tristique tortor mattis. Nullam "
			+ "tempor magna ligula, id maximus orci molestie nec. Sed risus purus, euismod sit "
			+ "amet sem eget, vestibulum lacinia risus. Nullam fermentum tortor sed odio consectetur, "
			+ "sed faucibus tortor vehicula. Sed auctor tellus convallis tincidunt hendrerit. Proin "
			+ "quis commodo magna. Vestibulum augue est, aliquam quis tempor nec, dictum ac sapien. "
			+ "Suspendisse posuere porta neque eget maximus."
	
	};

	/**
	 * Adds a bitmap only when no entry exists for the key, so the first bitmap stored under a key
	 * stays until the cache evicts it; a later call with the same key is ignored.
	 */
	public static void cacheBitmap(String key, Bitmap bitmap) {
		// Checks with get, which also counts as an access and moves an existing entry to the most
		// recently used end.
		if (getCachedBitmap(key) == null) {
			thumbnailCache.put(key, bitmap);
		}
	}
	
	/**
	 * For debugging purpose. Queues seven fake presentations and caches the face pictures.
	 */
	public static void initFakeData() {
		// Set before anything else, so the flag is already true even if a later step throws.
		FakeDataSource.fakeDataLoaded = true;
		// With an empty queue, this first call builds a presentation A and the add queues it. Each
		// of the six calls after it finds the queue non-empty, takes A off the front and adds it
		// back, so the queue ends up holding only A. If presentations were already queued, each
		// call instead moves the front one to the back.
		pendingPresentations.add(takePresentation());
		pendingPresentations.add(takePresentation());
		pendingPresentations.add(takePresentation());
		pendingPresentations.add(takePresentation());
		pendingPresentations.add(takePresentation());
		pendingPresentations.add(takePresentation());
		pendingPresentations.add(takePresentation());
		
		// Built after the queue is filled and rebuilt on every call, which drops anything cached
		// before; the limit is cacheSize kilobytes.
		thumbnailCache = new LruCache<String,Bitmap>(cacheSize) {
            // Weights each entry by its byte count in whole kilobytes: a 200 by 200 ARGB_8888
            // bitmap is 160000 bytes and counts as 156, and one under 1024 bytes counts as 0.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getByteCount() / 1024;
            	}
			};
		
		// Builds the cache keys in array order; the post-increment makes the first key pic0 and
		// the last pic10 for the eleven faces.
		int i=0;
		for (int rId : faceImages) {
			// PresentationManager's singleton must already hold a context, because its resources
			// are used to load the drawables.
			Bitmap b = BitmapFactory.decodeResource(PresentationManager.getInstance().context.getResources(), rId);
			// Goes through cacheBitmap, so a key already in the cache would be skipped; the cache
			// was just rebuilt, so every key here is new.
			FakeDataSource.cacheBitmap("pic" + i++, b);
		}
		
		Log.d("Faker", "Created fake presentations");
	}

	/**
	 * Returns null when the key was never stored or has been evicted; the cache must already
	 * exist.
	 */
	public static Bitmap getCachedBitmap(String key) {
		return thumbnailCache.get(key);
	}

	/**
	 * An index past the end falls back to entry 0. Only the upper bound is checked, so a negative
	 * index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getColorName(int colorIndex) {
		if (colorIndex >= colorNames.length)
			colorIndex = 0;
		return colorNames[colorIndex];
	}

	/**
	 * Draws from all twenty paragraphs with replacement, so two options of one question, or an
	 * option and the question text, can hold the same paragraph.
	 */
	private String nextParagraph() {
		// This is an instance method because loremParagraphs is an instance field. It needs
		// textRandom to be set first, which createQuestion does.
		return loremParagraphs[textRandom.nextInt(loremParagraphs.length)];
	}

	public static int randomPreviewIndex() {
		// Created lazily, so this works before initFakeData and without it.
		if (slotRandom == null) {
			slotRandom = new Random();
		}
		// The result is in [0, PreviewIcons.thumbDrawableIds.length). An empty icon array would throw here.
		return slotRandom.nextInt(PreviewIcons.thumbDrawableIds.length);
	}

	/**
	 * Moves one step through sessionTopics per call, so six calls return every topic once before
	 * the cycle repeats.
	 */
	public static String nextTopic() {
		if (topicRandom == null) {
			topicRandom = new Random();
			// The random start is incremented before it is read, so the first topic returned is
			// the one after it: a start of 5 becomes 6, wraps to 0 and returns the first topic.
			topicCursor = topicRandom.nextInt(sessionTopics.length);
		}
		topicCursor++;
		// Wraps back to index 0 after the last topic.
		if (topicCursor > sessionTopics.length - 1) {
			topicCursor = 0;
		}
		return sessionTopics[topicCursor];
	}

	/**
	 * For debugging purpose. Creates one more incoming presentation hitherto unknown to the user.
	 */
	public static RemotePresentation takePresentation() {
		// Queued presentations are served first, oldest first; a new one is built only when the
		// queue is empty.
		if (!pendingPresentations.isEmpty()) {
			return pendingPresentations.remove(0);
		}
		// Lazy, so the generator exists even when takePresentation runs before initFakeData.
		if (random == null)
			random = new Random();
		RemotePresentation p = new RemotePresentation();
		// Arguments are evaluated left to right, so this advances the topic cursor, then draws a
		// preview slot, then advances the colour cursor. The colour name must be one
		// Color.parseColor accepts, or it throws IllegalArgumentException. The two random numbers
		// here and the endpoint id below are separate draws, each 0 to 9999, so they need not
		// match.
		String publicInfo = Session.encodeName(random.nextInt(10000), nextTopic(),
				randomPreviewIndex(), Color.parseColor(nextColorName()), String.valueOf(random.nextInt(10000)), false, "Room B", "Presenter");
		// The encoded string becomes the endpoint's second argument, and the endpoint is typed as
		// a presenter.
		p.endpoint = new Endpoint(String.valueOf(random.nextInt(10000)), publicInfo,
					Endpoint.EndpointType.PRESENTER);
		// look at the end point data to connect it with the presentation
		p.displayData = (PresenterSpecs) p.endpoint.getSpec();
		// A presentation built here is returned without being queued; only initFakeData adds to
		// pendingPresentations.
		return p;
	}

	/**
	 * Moves one step through colorNames per call, starting from a random position.
	 */
	public static String nextColorName() {
		if (colorRandom == null) {
			colorRandom = new Random();
			// Seeds the cursor somewhere in 0 to length-1; the increment below runs before the
			// first read, so the seed itself is never returned.
			colorCursor = colorRandom.nextInt(colorNames.length);
		}
		colorCursor++;
		// Wraps to 1, not 0, so after seeding the cursor stays in 1 to length-1 and colorNames[0]
		// is not returned. With six names, a seed of 5 becomes 6 and wraps to 1.
		if (colorCursor > colorNames.length - 1)
			colorCursor = 1;
		
		return colorNames[colorCursor];
	}

	/**
	 * Creates a random question with three to six paragraph options,
	 * exactly one of which is marked correct.
	 * @return the generated question
	 */
	public Question createQuestion() {
		// Creates options
		if (textRandom == null)
			textRandom = new Random();
		// nextInt(4) gives 0 to 3, so a question gets 3 to 6 options.
		int nOpt = textRandom.nextInt(4) + 3;
		// Exactly one index in 0 to nOpt-1 is correct; for nOpt 5 and correctI 2, only deck[2] is
		// marked true.
		int correctI = textRandom.nextInt(nOpt);
		QuizOption[] deck = new QuizOption[nOpt];
		for (int i=0; i<nOpt; i++) {
			String content = nextParagraph();
			// Each option gets its own id from Slide.uniqueTimestamp, taken in option order.
			deck[i] = new QuizOption(Slide.uniqueTimestamp(), content, i == correctI);
		}
		// The question text is drawn after the options and its id is taken after theirs, so
		// reordering these calls changes which paragraph becomes the question for the same random
		// sequence.
		return new Question(Slide.uniqueTimestamp(), nextParagraph(), deck);
	}
}

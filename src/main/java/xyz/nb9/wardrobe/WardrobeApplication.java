/*
 * Sets up the app's shared services once at process start and keeps a list of active locale
 * language tags current. onCreate reads the app locales (from the system locale service on API 33
 * and later, from stored settings before that), turns them into tags, then builds the image loader
 * and the repositories. onConfigurationChanged and applyLocales(Activity) recompute the tags, and
 * only a configuration change that alters them emits on localeChanged.
 */
package xyz.nb9.wardrobe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import collections.EmptyValues;

import common.AppGlobals;
import common.StorageConfig;

import compat.AppLocales;
import compat.ThemedContextWrapper;

import data.ApiService;
import data.CacheManager;
import data.GenerationTaskRepository;
import data.TaskProcessorFactory;
import data.WardrobeRepository;

import factories.DiskCacheFactory;

import imaging.AppImageLoader;
import imaging.ImageLoaderBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

import loaders.TranslationLoader;

import locales.LocaleListHolder;

import localesupport.LocaleStorage;
import localesupport.SystemLocales;

import options.LoaderOptions;

import picker.MaskGenerationRepository;
import picker.RuntimeMaskAi;
import picker.SuperResolutionAi;

import providers.ContextBoundProvider;

import ranges.IntSpanIterator;

import requests.DefaultRequestSettings;

import transitions.Transitions;

import update.AppUpdateManager;

import util.LazyValues;
import util.Ranges;

public final class WardrobeApplication extends Application {
    public static final int DEFAULT_VALUE = 0;
    // Emits when a configuration change brings other locale tags
    public static final MutableSharedFlow<Unit> localeChanged = SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST);
    // Language tags of the active application locales
    public volatile Object localeTags = EmptyValues.LIST;
    /**
     * These service fields stay null until onCreate assigns them.
     */
    public AppImageLoader imageLoader;
    public SharedPreferences sharedPreferences;
    public ApiService apiService;
    public WardrobeRepository wardrobeRepository;
    public CacheManager cacheManager;
    public GenerationTaskRepository generationTaskRepository;
    public TaskProcessorFactory taskProcessorFactory;
    public AppUpdateManager appUpdateManager;
    public SuperResolutionAi superResolutionAi;
    public MaskGenerationRepository maskGenerationRepository;
    public RuntimeMaskAi runtimeMaskAi;

    /**
     * Bit 1 of flags selects the application as the context for the default-locale fallback;
     * otherwise the given wrapper is used, so a caller passing 3 may pass a null wrapper, as
     * onConfigurationChanged does.
     */
    public static void applyLocales(WardrobeApplication wardrobeApplication, ThemedContextWrapper themedContext, int flags) {
        ContextWrapper context = (flags & 1) != 0 ? wardrobeApplication : themedContext;
        LocaleListHolder locales = AppLocales.getApplicationLocales();
        wardrobeApplication.updateLocaleTags(context, locales);
    }

    /**
     * Puts the app locales, when any, into the activity's resources and refreshes localeTags.
     */
    public final void applyLocales(Activity activity) {
        // When no application locales are set, the activity's resources keep their configuration
        // and the tags fall back to the defaults read through the activity.
        LocaleList locales = AppLocales.getApplicationLocales().impl.localeList;
        if (!locales.isEmpty()) {
            // Copies the current configuration so only the locales change before it is applied to
            // this activity's resources.
            Configuration configuration = new Configuration(activity.getResources().getConfiguration());
            configuration.setLocales(locales);
            activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        }
        applyLocales(this, new ThemedContextWrapper(activity), 0);
    }

    /**
     * Both caches are wrapped lazily, so their providers run only when the loader first asks for
     * them; the disk cache is built from the storage configuration passed in.
     */
    public final AppImageLoader createImageLoader(StorageConfig storageConfig) {
        ImageLoaderBuilder builder = new ImageLoaderBuilder(this);
        builder.memoryCache = LazyValues.lazyOf(new ContextBoundProvider(this, 1));
        builder.diskCache = LazyValues.lazyOf(new DiskCacheFactory(4, storageConfig, this));
        builder.options = LoaderOptions.withFlags(builder.options, 27);
        // Rebuild the request defaults with only the transition replaced
        DefaultRequestSettings defaults = builder.defaults;
        builder.defaults = new DefaultRequestSettings(defaults.interceptorDispatcher, defaults.fetcherDispatcher, defaults.decoderDispatcher, defaults.transformationDispatcher, Transitions.NONE, defaults.precision, defaults.bitmapConfig, defaults.allowHardware, defaults.allowRgb565, defaults.placeholder, defaults.error, defaults.fallback, defaults.memoryCachePolicy, defaults.diskCachePolicy, defaults.networkCachePolicy);
        return builder.build();
    }

    /**
     * Converts each locale to its language tag in list order, skipping null entries, and stores a
     * new list in the volatile field so other threads see a finished list. For example, locales
     * en-US and zh-CN give ["en-US", "zh-CN"].
     */
    public final void updateLocaleTags(Context context, LocaleListHolder locales) {
        // Fall back to the default locales when no application locales are set
        if (locales.impl.localeList.isEmpty()) {
            locales = LocaleStorage.defaultLocales(context);
        }
        // Can only throw here if the default-locale lookup returned null.
        Objects.requireNonNull(locales);
        IntSpanIterator iterator = Ranges.until(0, locales.impl.localeList.size()).iterator();
        ArrayList<String> list = new ArrayList<>();
        while (iterator.hasMore) {
            int index = iterator.nextInt();
            Locale locale = locales.impl.localeList.get(index);
            String tag;
            if (locale != null) {
                tag = locale.toLanguageTag();
            } else {
                tag = null;
            }
            if (tag != null) {
                list.add(tag);
            }
        }
        this.localeTags = list;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // updateLocaleTags replaces the field instead of changing the list, so oldTags still holds
        // the previous tags for comparison.
        Object oldTags = localeTags;
        applyLocales(this, null, 3);
        // Comparison uses equals, so a change that leaves the same tags in the same order emits
        // nothing; with a one-slot DROP_OLDEST buffer, tryEmit succeeds and replaces an unconsumed
        // earlier signal.
        if (!oldTags.equals(localeTags)) {
            localeChanged.tryEmit(Unit.INSTANCE);
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        LocaleListHolder locales;
        // A null locale service gives an empty list, which updateLocaleTags replaces with the
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Object localeManager = getSystemService(LOCALE_SERVICE);
            if (localeManager != null) {
                locales = LocaleListHolder.wrap(SystemLocales.applicationLocales(localeManager));
            } else {
                locales = LocaleListHolder.EMPTY;
            }
        } else {
            locales = LocaleListHolder.fromStored(LocaleStorage.readStoredLocales(this));
        }
        updateLocaleTags(this, locales);
        // Globals are assigned before the services below are built; storageConfig is read from
        // AppGlobals but not set here.
        AppGlobals.contextProvider = new ContextBoundProvider(this, 0);
        AppGlobals.translationLoader = new TranslationLoader(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), this, 21);
        imageLoader = createImageLoader(AppGlobals.storageConfig.value);
        // Each service is built after those it takes: preferences and apiService before
        // AppUpdateManager, wardrobeRepository before GenerationTaskRepository, apiService before
        // TaskProcessorFactory.
        sharedPreferences = getSharedPreferences("wardrobe", MODE_PRIVATE);
        apiService = new ApiService(getString(R.string.backend_base_url));
        wardrobeRepository = new WardrobeRepository(this);
        cacheManager = new CacheManager(new File(getCacheDir(), "uploads"));
        generationTaskRepository = new GenerationTaskRepository(wardrobeRepository);
        taskProcessorFactory = new TaskProcessorFactory(apiService);
        appUpdateManager = new AppUpdateManager(this, apiService, sharedPreferences);
        superResolutionAi = new SuperResolutionAi();
        maskGenerationRepository = new MaskGenerationRepository();
        runtimeMaskAi = new RuntimeMaskAi();
    }
}

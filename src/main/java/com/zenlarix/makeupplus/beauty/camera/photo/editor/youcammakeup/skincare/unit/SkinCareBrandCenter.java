/*
 * Loads skin-care brands and their products from the network once per instance, keeps them in an
 * in-memory store, and answers main-thread queries that filter products by age and by per-type
 * scores. The first call to observe() starts the pipeline. A hat-panel request triggers the
 * brand-list request, and each brand then gets a brand-info request zipped with chunked product
 * requests, followed by a download of the brand image. Each brand that loads is added to the store
 * on the main thread and re-emitted to subscribers, while failed brands are dropped. Instances can
 * be registered under string keys through weak references, and every public method asserts the
 * main thread, which is what lets state and store go unsynchronized.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.unit;

import android.util.Pair;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.HatPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ProductListResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.utility.ChunkIterator;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;

import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SkinCareBrandCenter
{
    /**
     * Instances are held weakly, so registering one does not keep it alive; once it is collected,
     * find() returns absent. Only the main thread touches this map, so a plain HashMap is used.
     */
    private static final Map<String, WeakReference<SkinCareBrandCenter>> instances = new HashMap<>();

    private final BrandStore store = new BrandStore();
    /**
     * Moves from INIT to LOADING on the first observe() and to LOADED on completion or error.
     * Loading only starts from INIT, so it runs at most once per instance, even after an error.
     */
    private State state = State.INIT;
    /**
     * Starts as an already-disposed disposable so the field is never null before loading begins.
     */
    private io.reactivex.disposables.Disposable loadDisposable = io.reactivex.disposables.Disposables.disposed();
    /**
     * Subscribers only receive results emitted after they subscribe. After completion or error, a
     * new subscriber gets just that terminal event and must read earlier brands through the query
     * methods. toSerialized makes concurrent onNext calls into the subject thread-safe.
     */
    private final io.reactivex.subjects.Subject<Object> loadSubject = PublishSubject.create().toSerialized();

    public enum State
    {
        INIT,
        LOADING,
        LOADED,
        ;
    }

    public static void register(final String key, final SkinCareBrandCenter instance)
    {
        ThreadAssert.assertMainThread();
        // A later registration under the same key replaces the earlier one, and a null key or
        // instance throws NullPointerException.
        instances.put(Objects.requireNonNull(key), new WeakReference<>(Objects.requireNonNull(instance)));
    }

    public static Optional<SkinCareBrandCenter> find(final String key)
    {
        ThreadAssert.assertMainThread();
        final WeakReference<SkinCareBrandCenter> ref = instances.get(Objects.requireNonNull(key));
        // The reference may be missing for an unknown key or cleared by garbage collection; both
        // cases yield absent.
        final SkinCareBrandCenter nullable = ref == null ? null : ref.get();
        return nullable != null ? Optional.of(nullable) : Optional.absent();
    }

    public Observable<Object> observe()
    {
        ThreadAssert.assertMainThread();

        // Only the first call starts loading; every later call, including one made after LOADED,
        // just returns the subject.
        if (state == State.INIT) {
            state = State.LOADING;
            // Delivery is moved to the main thread so that onNext, onError and onComplete can
            // change state and store without locking.
            loadDisposable = createLoadPipeline()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onNext,
                            this::onError,
                            this::onComplete
                    );
        }

        // hide() keeps callers from casting the result back to a Subject and pushing their own
        // events.
        return loadSubject.hide();
    }

    private void onNext(final LoadResult result) throws Exception
    {
        // Observeの呼び出しはMainThreadなのでstateやstoreは触ってもよい。
        store.addLoadResult(result);
        // The store is updated before the event goes out, so a subscriber reacting to it already
        // sees the new brand in filterBrands and getProducts.
        loadSubject.onNext(result);
    }

    private void onError(final Throwable error) throws Exception
    {
        // Observeの呼び出しはMainThreadなのでstateやstoreは触ってもよい。
        state = State.LOADED;
        Log.e("SkinCareBrandCenter", "load", error);
        loadSubject.onError(error);
    }

    private void onComplete() throws Exception
    {
        // Observeの呼び出しはMainThreadなのでstateやstoreは触ってもよい。
        state = State.LOADED;
        loadSubject.onComplete();
    }

    private static Observable<LoadResult> createLoadPipeline()
    {
        return (new NetworkRequestFactory.HatPanelRequest())
                .request()
                .flatMap((HatPanel task) -> loadTask(task))
                .flattenAsObservable((BrandListResponse brandRequest) -> pairByOrdering(brandRequest))
                // ブランド -> LoadResult
                .flatMap((Pair<Ordering<SkinCareBrand>, BrandListResponse.Brand> pair) -> loadProducts(pair))
                // 取得に失敗したブランド(LoadResult.EMPTY)を除く
                .filter((Predicate<LoadResult>) x -> isNotEmpty(x));
    }

    // HatPanelの結果は使わずにブランド一覧を取得する
    private static SingleSource<BrandListResponse> loadTask(final HatPanel task) throws Exception
    {
        return (new NetworkRequestFactory.BrandListRequest())
                .request();
    }

    private static ObservableSource<LoadResult> loadProducts(final Pair<Ordering<SkinCareBrand>, BrandListResponse.Brand> pair) throws Exception
    {
        final BrandListResponse.Brand request = pair.second;

        // zipWith waits for both the brand info and the complete product list, and then the image
        // download runs. An error in any of these steps becomes EMPTY, so one brand failing does
        // not end the stream.
        return (new NetworkRequestFactory.BrandInfoRequest(Collections.singleton(request)))
                .request()
                .zipWith(loadBrandProducts(request), (BrandInfoResponse body, List<ProductListResponse.ProductItem> products) -> toLoadResult(pair, request, body, products))
                .flatMap((LoadResult loadResult) -> downloadBrandInfo(loadResult))
                .onErrorReturn((Throwable e) -> emptyOnError(e))
                .toObservable();
    }

    private static LoadResult toLoadResult(
            final Pair<Ordering<SkinCareBrand>, BrandListResponse.Brand> pair,
            final BrandListResponse.Brand brandRequest,
            final BrandInfoResponse body,
            final List<ProductListResponse.ProductItem> products)
    {
        // Only the first BrandInfo is used because the request names a single brand. An empty
        // results list throws here, and emptyOnError turns that into EMPTY.
        return new LoadResult(
                pair.first,
                brandRequest,
                body.getResults().get(0),
                products);
    }

    private static SingleSource<LoadResult> downloadBrandInfo(LoadResult loadResult) throws Exception 
    {
        // Single.fromFuture waits for Glide's download to finish. keepResult discards the file, so
        // this step only makes the brand wait until its image has been fetched, and a failed
        // download drops the brand.
        return Single
                .fromFuture(Glide.with(Globals.getContext())
                        .download(loadResult.brandInfo.getImage().getUrl())
                        .submit())
                .map(file -> keepResult(loadResult, file));
    }

    private static LoadResult emptyOnError(final Throwable error) throws Exception
    {
        Log.e("SkinCareBrandCenter", "Download brand or products failed.", error);
        return LoadResult.EMPTY;
    }

    private static boolean isNotEmpty(final LoadResult result) throws Exception
    {
        // Identity comparison against the sentinel, which is the only instance whose fields are
        // all null.
        return result != LoadResult.EMPTY;
    }

    private static final class BrandStore
    {
        private List<SkinCareBrand> brandList = Collections.emptyList();
        private final Map<String, ImmutableList<Product>> productsByBrand = new HashMap<>();

        void addLoadResult(final LoadResult loadResult)
        {
            final SkinCareBrand brand = SkinCareBrand.fromResponse(loadResult.brandInfo, loadResult.brandRequest);

            // The brand is appended and the whole list re-sorted with the ordering built from the
            // full response. For example, if brand C arrives before A, the list becomes [C] and
            // then [A, C], which matches the response order.
            brandList = loadResult.ordering.immutableSortedCopy(ListUtils.append(brandList, brand));
            final ImmutableList<Product> products = FluentIterable
                    .from(loadResult.products)
                    .transform(Product::fromResponse)
                    .filter(BrandStore::hasEntries) // Remove empty
                    .toList();
            productsByBrand.put(brand.getId(), products);
        }

        private static boolean hasEntries(final Product product)
        {
            // Products with no recommend score are dropped because no score query could ever match
            // them.
            return !Objects.requireNonNull(product).getRecommendScores().isEmpty();
        }

        List<SkinCareBrand> getBrands()
        {
            return brandList;
        }

        List<Product> getProducts(final String brandId)
        {
            // Returns null for a brand that has not been loaded; callers check with isNullOrEmpty,
            // so null and empty behave alike.
            return productsByBrand.get(brandId);
        }
    }

    private static final class LoadResult
    {
        /**
         * Sentinel for a brand whose load failed; the pipeline filters it out before it reaches
         * the store.
         */
        static final LoadResult EMPTY = new LoadResult(null, null, null, null);

        final Ordering<SkinCareBrand> ordering;
        final BrandListResponse.Brand brandRequest;
        final BrandInfoResponse.BrandInfo brandInfo;
        final List<ProductListResponse.ProductItem> products;

        private LoadResult(
                final Ordering<SkinCareBrand> ordering,
                final BrandListResponse.Brand brandRequest,
                final BrandInfoResponse.BrandInfo brandInfo,
                final List<ProductListResponse.ProductItem> products)
        {
            this.ordering = ordering;
            this.brandRequest = brandRequest;
            this.brandInfo = brandInfo;
            this.products = products;
        }
    }

    private static Iterable<Pair<Ordering<SkinCareBrand>, BrandListResponse.Brand>> pairByOrdering(final BrandListResponse response)
    {
        final List<BrandListResponse.Brand> brands = response.getBrands();
        final Ordering<SkinCareBrand> ordering = createOrdering(brands);
        // The response list is copied so that priority brands can be removed without changing the
        // list inside the response.
        final Iterable<BrandListResponse.Brand> remains = new ArrayList<>(brands);
        final Collection<Pair<Ordering<SkinCareBrand>, BrandListResponse.Brand>> pairs = new ArrayList<>();

        // 優先ブランドを先に読み込む
        for (Iterator<BrandListResponse.Brand> remainsIterator = remains.iterator(); remainsIterator.hasNext(); ) {
            final BrandListResponse.Brand brand = remainsIterator.next();
            if (brand.isPriority()) {
                pairs.add(new Pair<>(ordering, brand));
                remainsIterator.remove();
            }
        }
        for (final BrandListResponse.Brand brand : remains) {
            pairs.add(new Pair<>(ordering, brand));
        }
        return pairs;
    }

    // レスポンスのブランド順に並べる
    private static Ordering<SkinCareBrand> createOrdering(final Iterable<BrandListResponse.Brand> brands)
    {
        // Ordering.explicit ranks ids by their position in the response and rejects duplicate ids,
        // so a list that repeats an id fails the whole pipeline. Comparing a brand whose id is not
        // in the list throws.
        return Ordering
                .explicit(FluentIterable.from(brands).transform((BrandListResponse.Brand brand) -> idOf(brand)).toList())
                .onResultOf((SkinCareBrand brand) -> idOf(brand));
    }

    private static String idOf(final BrandListResponse.Brand request)
    {
        return Objects.requireNonNull(request).getId();
    }

    private static String idOf(final SkinCareBrand brand)
    {
        return Objects.requireNonNull(brand).getId();
    }

    /**
     * 商品を30個ずつ取得してひとつのリストにまとめる
     */
    private static SingleSource<List<ProductListResponse.ProductItem>> loadBrandProducts(final BrandListResponse.Brand brand)
    {
        final List<BrandListResponse.ProductRef> products = brand.getProducts();
        final List<List<BrandListResponse.ProductRef>> chunks = new ArrayList<>();
        // Product refs are split into ranges of 30 from ChunkIterator, and each chunk is a subList
        // view of the brand's list rather than a copy.
        final Iterator<ChunkIterator.Chunk> ranges = new ChunkIterator(products.size(), 30);
        while (ranges.hasNext()) {
            final ChunkIterator.Chunk r = ranges.next();
            chunks.add(products.subList(r.start, r.end));
        }

        // concatMap requests the chunks one after another, so the merged list keeps the order of
        // the refs. If any chunk fails, the whole Single fails and the brand becomes EMPTY.
        return Observable
                .fromIterable(chunks)
                .concatMap(SkinCareBrandCenter::loadChunk)
                .concatMapIterable(ProductListResponse::getProducts)
                .toList();
    }

    private static ObservableSource<ProductListResponse> loadChunk(final List<BrandListResponse.ProductRef> chunk) throws Exception
    {
        return new NetworkRequestFactory.ProductListRequest(chunk)
                .request()
                .toObservable();
    }

    public List<SkinCareBrand> filterBrands(final int age, final int spot, final int wrinkle, final int texture, final int darkCircle)
    {
        ThreadAssert.assertMainThread();

        // Keeps, in store order, the brands that have at least one product matching the scores.
        // Because getProductsByScores runs for each brand, a negative age or a score outside 0–100
        // throws unless the store has no brands.
        return FluentIterable
                .from(store.getBrands())
                .filter(brand -> hasProducts(age, spot, wrinkle, texture, darkCircle, brand))
                .toList();
    }

    private boolean hasProducts(final int age, final int spot, final int wrinkle, final int texture, final int darkCircle, final SkinCareBrand brand)
    {
        return !getProductsByScores(Objects.requireNonNull(brand).getId(), age, spot, wrinkle, texture, darkCircle).isEmpty();
    }

    private static final class TypeScore
    {
        private static final List<Product.Type> TYPE_ORDER = ImmutableList.of(
                Product.Type.SPOT,
                Product.Type.WRINKLE,
                Product.Type.TEXTURE,
                Product.Type.DARK_CIRCLE
        );

        final Product.Type type;
        final int score;

        /**
         * Sorts by lowest score first and breaks ties with TYPE_ORDER. Scores are limited to
         * 0–100, so the subtraction cannot overflow. For example, spot 40, wrinkle 20, texture 40
         * and dark circle 10 sort as DARK_CIRCLE, WRINKLE, SPOT, TEXTURE.
         */
        static final Comparator<TypeScore> COMPARATOR = (c1, c2) -> {
            // 低い順
            int scoreResult = c1.score - c2.score;
            return scoreResult == 0 ? TYPE_ORDER.indexOf(c1.type) - TYPE_ORDER.indexOf(c2.type) : scoreResult;
        };

        private TypeScore(final Product.Type type, final int score)
        {
            this.type = Objects.requireNonNull(type);
            // The score is checked when the object is built, so getProductsByScores throws on an
            // out-of-range score before it reads any products.
            this.score = checkScore(score, type);
        }
    }

    public List<Product> getProducts(final String brandId)
    {
        ThreadAssert.assertMainThread();

        // Returns null when the brand has not been loaded; a null brandId throws
        // NullPointerException with this message.
        return store.getProducts(Objects.requireNonNull(brandId, "brandId can't be null"));
    }

    public List<Product> getProductsByType(final String brandId, final Product.Type type)
    {
        ThreadAssert.assertMainThread();

        final List<Product> products = getProducts(brandId);
        if (CollectionUtils.isNullOrEmpty(products)) {
            Log.d("SkinCareBrandCenter", "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        }

        return FluentIterable
                .from(products)
                .filter(product -> hasType(type, product))
                .transform(product -> withType(type, product))
                .toList();
    }

    private static boolean hasType(final Product.Type type, final Product input)
    {
        return Objects.requireNonNull(input).getRecommendScore(Objects.requireNonNull(type)).isPresent();
    }

    private static Product withType(Product.Type type, Product input)
    {
        return new Product(Objects.requireNonNull(input), type);
    }

    public List<Product> getProductsByScores(
            final String brandId,
            final int age,
            final int spotScore,
            final int wrinkleScore,
            final int textureScore,
            final int darkCircleScore)
    {
        ThreadAssert.assertMainThread();

        checkAge(age);
        // The types are ordered so that the lowest user score is matched first.
        final List<TypeScore> typeScores = Ordering
                .from(TypeScore.COMPARATOR)
                .immutableSortedCopy(Arrays.asList(
                        new TypeScore(Product.Type.SPOT, spotScore),
                        new TypeScore(Product.Type.WRINKLE, wrinkleScore),
                        new TypeScore(Product.Type.TEXTURE, textureScore),
                        new TypeScore(Product.Type.DARK_CIRCLE, darkCircleScore)
                ));

        final List<Product> products = getProducts(brandId);

        final ImmutableList.Builder<Product> matched = ImmutableList.builder();

        if (!CollectionUtils.isNullOrEmpty(products)) {
            // Each product is added at most once, because it leaves remains on its first match, so
            // lower-scored types claim products first. For example, a product whose SPOT and
            // WRINKLE ranges both match, with spot 30 and wrinkle 50, is returned only under SPOT.
            final Iterable<Product> remains = new ArrayList<>(products);

            for (final TypeScore typeScore : typeScores) {
                for (Iterator<Product> remainsIterator = remains.iterator(); remainsIterator.hasNext(); ) {
                    final Product product = remainsIterator.next();

                    // Products that fail the age check are skipped but kept in remains, so they
                    // are checked again for every type and still never match.
                    if (!product.isForAge(age)) {
                        continue;
                    }

                    final Optional<Product.RecommendScore> recommendScore = product.getRecommendScore(typeScore.type);
                    if (recommendScore.isPresent() && recommendScore.get().isInRange(typeScore.score)) {
                        remainsIterator.remove();
                        matched.add(new Product(product, typeScore.type));
                    }
                }
            }
        }
        else {
            Log.d("SkinCareBrandCenter", "product list is empty");
        }

        // The result is grouped by type in ascending score order, and within each group products
        // keep their store order.
        return matched.build();
    }

    public List<Product> getProductsByScore(
            final String brandId,
            final Product.Type type,
            final int age,
            final int score)
    {
        ThreadAssert.assertMainThread();

        checkAge(age);
        // getProductsByType runs before checkScore, so the lookup happens first, but an
        // out-of-range score still throws before any filtering.
        final List<Product> products = getProductsByType(brandId, type);
        checkScore(score, type);

        if (CollectionUtils.isNullOrEmpty(products)) {
            Log.d("SkinCareBrandCenter", "product list is empty. brandId:" + brandId);
            return Collections.emptyList();
        }

        // The age filter runs before the score filter. Products already hold a score for this
        // type, so matchesScore only checks whether that score's range contains the given value.
        return FluentIterable
                .from(products)
                .filter(product -> matchesAge(age, product))
                .filter(product -> matchesScore(type, score, product))
                .toList();
    }

    private static boolean matchesAge(final int age, final Product i)
    {
        return Objects.requireNonNull(i).isForAge(age);
    }

    private static boolean matchesScore(final Product.Type type, final int score, final Product input)
    {
        final Optional<Product.RecommendScore> recommendScore = Objects.requireNonNull(input).getRecommendScore(type);
        return recommendScore.isPresent() && recommendScore.get().isInRange(score);
    }

    private static int checkAge(final int age)
    {
        // Only negative ages are rejected; there is no upper bound.
        if (age < 0) {
            throw new IllegalArgumentException("age is less than zero. age=" + age);
        }
        return age;
    }

    private static int checkScore(final int score, final Product.Type type)
    {
        // Both ends of the range are inclusive, so 0 and 100 are valid and 101 or -1 throws.
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException(type.name() + " score is NOT in 0~100. score=" + score);
        }
        return score;
    }

    /**
     * The downloaded file is ignored and the same result is returned, so the image download only
     * delays the brand and can cause it to fail.
     */
    private static LoadResult keepResult(LoadResult result, File file)
    {
        return result;
    }
}

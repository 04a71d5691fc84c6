/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

/** The engine's makeup setting for one face: the face, its points, the skin sets and the layer settings. */
public class ba {
    private ad faceRect = new ad();
    private t featurePoints = new t();
    private s skin = new s();
    private s blemishes = new s();
    private x eyeLeft;
    private x eyeRight;
    private bb drawLayer;
    private ay blushLayer;
    private be lipLayer;
    private u eyebrowLeft = new u();
    private u eyebrowRight = new u();
    private boolean blush;
    private boolean hairBeautified;
    private boolean eyeBag;
    private int eyeBagType;
    private float eyeBagValue;
    private int eyeBagSize;
    private p eyeBagPoint = new p();
    private z eyeBagPlane1 = new z();
    private z eyeBagPlane2 = new z();
    private boolean eyebrow3d;
    private boolean resize;
    private boolean faceAligned;
    private boolean eyesAligned;
    private int makeupCacheMode;
    private boolean changed;

    public ba() {
    }

    public ba(ba other) {
        faceRect = new ad(other.faceRect);
        featurePoints = new t(other.featurePoints);
        skin = other.skin;
        blemishes = other.blemishes;
        eyeLeft = other.eyeLeft;
        eyeRight = other.eyeRight;
        drawLayer = other.drawLayer;
        blushLayer = other.blushLayer;
        lipLayer = other.lipLayer;
        eyebrowLeft = other.eyebrowLeft;
        eyebrowRight = other.eyebrowRight;
        blush = other.blush;
        hairBeautified = other.hairBeautified;
        eyeBag = other.eyeBag;
        eyeBagType = other.eyeBagType;
        eyeBagValue = other.eyeBagValue;
        eyeBagSize = other.eyeBagSize;
        eyeBagPoint = other.eyeBagPoint;
        eyeBagPlane1 = other.eyeBagPlane1;
        eyeBagPlane2 = other.eyeBagPlane2;
        eyebrow3d = other.eyebrow3d;
        resize = other.resize;
        faceAligned = other.faceAligned;
        eyesAligned = other.eyesAligned;
        makeupCacheMode = other.makeupCacheMode;
        changed = other.changed;
    }

    /** Sets the face: its rectangle, feature points, skin and blemish sets. */
    public void a(ad faceRect, t featurePoints, s skin, s blemishes) {
        this.faceRect = faceRect;
        this.featurePoints = featurePoints;
        this.skin = skin;
        this.blemishes = blemishes;
        changed = true;
    }

    /** Sets the left and right eyes. */
    public void a(x left, x right) {
        eyeLeft = left;
        eyeRight = right;
        eyesAligned = true;
    }

    public ad c() {
        return faceRect;
    }

    public t d() {
        return featurePoints;
    }

    public s e() {
        return skin;
    }

    public s f() {
        return blemishes;
    }

    /** Whether the setting changed since it was made. */
    public boolean g() {
        return changed;
    }

    public bb k() {
        return drawLayer;
    }

    public boolean l() {
        return blush;
    }

    public void l(boolean blush) {
        this.blush = blush;
    }

    public boolean m() {
        return hairBeautified;
    }

    /** Clears the blush layer. */
    public void n() {
        blushLayer = null;
    }

    /** Copies the draw layer into the given one; the stand-in keeps the given one as the current. */
    public void a(bb layer) {
        drawLayer = layer;
    }

    /** Reads the blush layer into the given one. */
    public void b(ay layer) {
        if (blushLayer != null) {
            layer.a(blushLayer.b());
        }
    }

    /** Sets the blush layer. */
    public void a(ay layer) {
        blushLayer = layer;
    }

    public void a(be layer) {
        lipLayer = layer;
    }

    public int b() {
        return makeupCacheMode;
    }

    public boolean o() {
        return eyeBag;
    }

    public int q() {
        return eyeBagType;
    }

    public float r() {
        return eyeBagValue;
    }

    public int s() {
        return eyeBagSize;
    }

    public p p() {
        return eyeBagPoint;
    }

    public z t() {
        return eyeBagPlane1;
    }

    public z u() {
        return eyeBagPlane2;
    }

    /** Sets the eye bag: type, value, size, point and the two planes. */
    public void a(int type, float value, int size, p point, z plane1, z plane2) {
        eyeBag = true;
        eyeBagType = type;
        eyeBagValue = value;
        eyeBagSize = size;
        eyeBagPoint = point;
        eyeBagPlane1 = plane1;
        eyeBagPlane2 = plane2;
    }

    public boolean v() {
        return eyebrow3d;
    }

    /** Reads the 3D eyebrow layers into the given ones. */
    public void b(u left, u right) {
        copy(eyebrowLeft, left);
        copy(eyebrowRight, right);
    }

    /** Sets the 3D eyebrow layers. */
    public void a(u left, u right) {
        eyebrowLeft = left;
        eyebrowRight = right;
    }

    public boolean w() {
        return resize;
    }

    public boolean y() {
        return faceAligned;
    }

    public boolean z() {
        return eyesAligned;
    }

    private static void copy(u from, u to) {
        copy(from.b(), to.b());
        copy(from.c(), to.c());
        copy(from.d(), to.d());
        copy(from.e(), to.e());
    }

    private static void copy(p from, p to) {
        to.a(from.b());
        to.b(from.c());
    }
}

/* Stand-in for the maker's native makeup engine proxy: the native engine is not rebuilt; plain stand-in that lets the code run (images keep their size, no face is found). */
package com.cyberlink.youcammakeup.jniproxy;

import java.util.Arrays;

/** The feature point set of one face, in parts (eyes, eye shadows, eyeliners, cheeks, face, nose, lips, hair). */
public class t extends FeaturePoints implements FaceDetectionResult {
    private x eyeLeft = new x();
    private x eyeRight = new x();
    private u shadowLeft = new u();
    private u shadowRight = new u();
    private ab linerLeft = new ab();
    private ab linerRight = new ab();
    private af cheekLeft = new af();
    private af cheekRight = new af();
    private aa face = new aa();
    private v nose = new v();
    private w_2 lip = new w_2();
    private y hair = new y();

    public t() {
    }

    public t(t other) {
        super(other);
        if (other != null) {
            eyeLeft = other.eyeLeft;
            eyeRight = other.eyeRight;
            shadowLeft = other.shadowLeft;
            shadowRight = other.shadowRight;
            linerLeft = other.linerLeft;
            linerRight = other.linerRight;
            cheekLeft = other.cheekLeft;
            cheekRight = other.cheekRight;
            face = other.face;
            nose = other.nose;
            lip = other.lip;
            hair = other.hair;
        }
    }

    public x b() {
        return eyeLeft;
    }

    public x c() {
        return eyeRight;
    }

    public void a(x left) {
        eyeLeft = left;
    }

    public void b(x right) {
        eyeRight = right;
    }

    public u d() {
        return shadowLeft;
    }

    public u e() {
        return shadowRight;
    }

    public void a(u left) {
        shadowLeft = left;
    }

    public void b(u right) {
        shadowRight = right;
    }

    public ab f() {
        return linerLeft;
    }

    public ab g() {
        return linerRight;
    }

    public void a(ab left) {
        linerLeft = left;
    }

    public void b(ab right) {
        linerRight = right;
    }

    public af h() {
        return cheekLeft;
    }

    public af i() {
        return cheekRight;
    }

    public void a(af left) {
        cheekLeft = left;
    }

    public void b(af right) {
        cheekRight = right;
    }

    public aa j() {
        return face;
    }

    public void a(aa face) {
        this.face = face;
    }

    public v k() {
        return nose;
    }

    public void a(v nose) {
        this.nose = nose;
    }

    public w_2 l() {
        return lip;
    }

    public void a(w_2 lip) {
        this.lip = lip;
    }

    public y m() {
        return hair;
    }

    public void a(y hair) {
        this.hair = hair;
    }

    /** Whether both sets hold the same parts. */
    public boolean b(t other) {
        return other != null && Arrays.asList(eyeLeft, eyeRight, shadowLeft, shadowRight, linerLeft, linerRight,
                cheekLeft, cheekRight, face, nose, lip, hair).equals(Arrays.asList(other.eyeLeft, other.eyeRight,
                other.shadowLeft, other.shadowRight, other.linerLeft, other.linerRight, other.cheekLeft,
                other.cheekRight, other.face, other.nose, other.lip, other.hair));
    }
}

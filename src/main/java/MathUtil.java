/**
 * Fixed point helpers: 10 fractional bits, angles in whole degrees.
 */
public final class MathUtil {

    public static final int sqrt(int x) {
        // Zero and negative inputs give 0; other results are truncated, e.g. sqrt(10) gives 3.
        return x <= 0 ? 0 : (int) Math.sqrt(x);
    }

    // sin(deg) * 1024
    public static final int sin(int deg) {
        // Rounds to the nearest step: sin(30) is 0.5 * 1024 + 0.5 floored, which gives 512.
        return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 1024 + 0.5);
    }

    // cos(deg) * 1024
    public static final int cos(int deg) {
        // Shifting by a quarter turn: cos(0) is sin(90), which gives 1024.
        return sin(deg + 90);
    }

    // cos(x) of x radians, x and result with 10 fractional bits
    public static final int cosine(int x) {
        return (int) Math.floor(Math.cos(x / 1024.0) * 1024 + 0.5);
    }

    // Wraps a fixed point angle into 0..360 << 10
    public static final int normalizeAngle(int x) {
        x %= 360 << 10;
        // Java's % keeps the sign, so -1024 % 368640 is -1024, and adding 368640 gives 367616,
        // which is 359 degrees.
        return x < 0 ? x + (360 << 10) : x;
    }

    public static final int length(int[] v) {
        long sum = 0;
        for (int i = 0; i < v.length; i++) {
            // Squares are summed in a long, since one int square can overflow past about 46341.
            sum += (long) v[i] * v[i];
        }
        return (int) Math.sqrt(sum);
    }

    // Scales v to length 1024
    public static final void normalize(int[] out, int[] v) {
        int len = length(v);
        for (int i = 0; i < out.length; i++) {
            // A zero-length vector gives all zeros instead of dividing by zero.
            out[i] = len == 0 ? 0 : (int) (((long) v[i] << 10) / len);
        }
    }

    public static final void cross(int[] out, int[] a, int[] b) {
        // Each product of two 10-bit fractions carries 20 fraction bits; the shift by 10 brings it
        // back to 10.
        int x = (int) (((long) a[1] * b[2] - (long) a[2] * b[1]) >> 10);
        int y = (int) (((long) a[2] * b[0] - (long) a[0] * b[2]) >> 10);
        int z = (int) (((long) a[0] * b[1] - (long) a[1] * b[0]) >> 10);
        setVec(out, x, y, z);
    }

    public static final void setVec(int[] v, int x, int y, int z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public static final void zero(int[] v) {
        for (int i = 0; i < v.length; i++) {
            v[i] = 0;
        }
    }

    // Clears the fraction
    public static final int floor(int x) {
        // Rounds towards negative infinity: 2560 (2.5) gives 2048, and -512 gives -1024.
        return x & ~1023;
    }

    public static final void subtract(int[] out, int[] a, int[] b) {
        for (int i = 0; i < out.length; i++) {
            out[i] = a[i] - b[i];
        }
    }
}

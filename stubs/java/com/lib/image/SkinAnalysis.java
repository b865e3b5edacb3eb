// Stand-in for the vendor image-analysis library's skin analyser com.lib.image.SkinAnalysis (not obtainable).
// Own simple image analysis; each doSkin* sets a 0-100 score (higher = more of the feature) and paints
// the detections on result.
package com.lib.image;

public class SkinAnalysis {
	public enum FULLOEMMODE { APM_ARAM }

	public double m_SLevelSebum, m_SLevelSebumT, m_SLevelPore, m_SLevelMelanin,
			m_SLevelAcne, m_SLevelWrinkle, m_SLevelHemoglobin;

	public SkinAnalysis(FULLOEMMODE mode) {
	}

	/** Oil: shine, pixels brighter than r% of the mean luma after a light blur, weighted by excess; tinted yellow. */
	public void doSkinSebum2(Image org, Image result, boolean uZone, int r) {
		float[] y = blur(luma(org), org.mWidth, org.mHeight, 2);
		double mean = 0, sum = 0;
		for (float v : y) mean += v;
		float t = (float) (mean / y.length * r / 100);
		for (int i = 0; i < y.length; i++) {
			float k = (float) clamp((y[i] - t) / (255.0 - t) * 8, 0, 1);
			sum += k;
			if (k > 0) result.mpRGB[i] = mix(result.mpRGB[i], 0xFFFF00, 0.2f + 0.5f * k);
		}
		double score = clamp(600 * sum / y.length, 1, 100);
		if (uZone) m_SLevelSebum = score; else m_SLevelSebumT = score;
	}

	/** Pores: dark blobs against the local background (window w); returns bg-Y as a shaded relief. */
	public Image doSkinPore4(Image org, Image result, boolean flag, int h, int l, int s, int w) {
		int W = org.mWidth, H = org.mHeight, N = W * H;
		float[] y = luma(org), bg = blur(y, W, H, w);
		boolean[] seed = new boolean[N], grow = new boolean[N];
		for (int i = 0; i < N; i++) { seed[i] = y[i] < bg[i] * l / 100f; grow[i] = y[i] < bg[i] * h / 100f; }
		boolean[] keep = blobs(grow, seed, W, H, s, 0, null);
		int area = outline(keep, result, 0x00FF80);
		int count = blobCount;
		m_SLevelPore = clamp(70 * Math.sqrt((double) area / N) + 30 * Math.min(1, count * 500.0 / N), 0, 100);
		Image relief = new Image(W, H, false);
		for (int i = 0; i < N; i++) {
			int x = i % W, yy = i / W;
			float d = Math.max(0, bg[i] - y[i]);
			float dn = (x + 1 < W && yy + 1 < H) ? Math.max(0, bg[i + W + 1] - y[i + W + 1]) : d;
			int v = (int) clamp(150 - 3 * d + 6 * (d - dn), 0, 255);
			relief.mpRGB[i] = 0xFF000000 | v << 16 | v << 8 | Math.min(255, v + 40);
		}
		return relief;
	}

	/** Melanin: darkness (100-L*) after white balance with the calibration picture; pigment = L*<l and brownish. */
	public void doSkinMelanin7(Image org, Image whiteRef, Image result, int l, int b1, int a1, int b2, int r1, int r2, int w) {
		double[] ref = new double[3];
		for (int p : whiteRef.mpRGB) { ref[0] += p >> 16 & 255; ref[1] += p >> 8 & 255; ref[2] += p & 255; }
		for (int c = 0; c < 3; c++) ref[c] = Math.max(1, ref[c] / whiteRef.mpRGB.length);
		int W = org.mWidth, H = org.mHeight, N = W * H;
		float[] L = new float[N], A = new float[N], B = new float[N], lab = new float[3];
		for (int i = 0; i < N; i++) {
			int p = org.mpRGB[i];
			lab(Math.min(255, (p >> 16 & 255) * 255 / ref[0]), Math.min(255, (p >> 8 & 255) * 255 / ref[1]),
					Math.min(255, (p & 255) * 255 / ref[2]), lab);
			L[i] = lab[0]; A[i] = lab[1]; B[i] = lab[2];
		}
		L = blur(L, W, H, w);
		double dark = 0;
		int pig = 0;
		for (int i = 0; i < N; i++) {
			dark += 100 - L[i];
			if (L[i] < l && B[i] > 0 && A[i] < B[i] + a1) { pig++; result.mpRGB[i] = mix(result.mpRGB[i], 0x5A3214, 0.45f); }
		}
		m_SLevelMelanin = clamp(dark / N * (0.6 + 0.4 * pig / N), 0, 100);
	}

	/** Acne: red spots, redness (R-G) above its local mean (window w) by s/2 and R above r*2/3, at least s px; circled. */
	public void doSkinAcne_T(Image org, Image result, int w, int r, int s) {
		int W = org.mWidth, H = org.mHeight, N = W * H;
		float[] rd = new float[N];
		for (int i = 0; i < N; i++) rd[i] = (org.mpRGB[i] >> 16 & 255) - (org.mpRGB[i] >> 8 & 255);
		float[] bg = blur(rd, W, H, w / 2);
		boolean[] m = new boolean[N];
		for (int i = 0; i < N; i++) m[i] = rd[i] - bg[i] > s / 2f && (org.mpRGB[i] >> 16 & 255) > r * 2 / 3;
		java.util.List<int[]> boxes = new java.util.ArrayList<>();
		boolean[] keep = blobs(m, null, W, H, s, 0, boxes);
		int area = 0;
		for (boolean k : keep) if (k) area++;
		for (int[] b : boxes)
			circle(result, (b[0] + b[2]) / 2, (b[1] + b[3]) / 2, Math.max(b[2] - b[0], b[3] - b[1]) / 2 + 4, 0xFFFF00);
		m_SLevelAcne = clamp(60 * Math.sqrt((double) area / N) + Math.min(40, boxes.size() * 4), 0, 100);
	}

	/** Hemoglobin: redness from CIELab a* smoothed over w; red pixels a*>a0 and L*<l0; red overlay. */
	public void doSkinHemoglobin4(Image org, Image result, int l0, int a0, int a20, int w) {
		int W = org.mWidth, H = org.mHeight, N = W * H;
		float[] L = new float[N], A = new float[N], lab = new float[3];
		for (int i = 0; i < N; i++) {
			int p = org.mpRGB[i];
			lab(p >> 16 & 255, p >> 8 & 255, p & 255, lab);
			L[i] = lab[0]; A[i] = lab[1];
		}
		A = blur(A, W, H, w / 2);
		double sum = 0;
		int red = 0;
		for (int i = 0; i < N; i++) {
			float k = (float) clamp((A[i] - a0) / (double) Math.max(1, a20 - a0), 0, 1);
			sum += k;
			if (A[i] > a0 && L[i] < l0) { red++; result.mpRGB[i] = mix(result.mpRGB[i], 0xFF0000, 0.2f + 0.5f * k); }
		}
		m_SLevelHemoglobin = clamp(50 * sum / N + 50.0 * red / N, 0, 100);
	}

	/** Wrinkle: Sobel edges with hysteresis (h, l) on a blurred luma; chains longer than t1 px are drawn and counted. */
	public void doSkinWrinkle5(Image org, Image result, boolean flag, int h, int l, int t0, int t1, int t2, int t3,
			int w1, int w2, int w3, int c0, int c1, int c2) {
		int W = org.mWidth, H = org.mHeight, N = W * H;
		float[] y = blur(luma(org), W, H, 1);
		boolean[] strong = new boolean[N], weak = new boolean[N];
		for (int yy = 1; yy < H - 1; yy++)
			for (int x = 1; x < W - 1; x++) {
				int i = yy * W + x;
				float gx = y[i - W + 1] + 2 * y[i + 1] + y[i + W + 1] - y[i - W - 1] - 2 * y[i - 1] - y[i + W - 1];
				float gy = y[i + W - 1] + 2 * y[i + W] + y[i + W + 1] - y[i - W - 1] - 2 * y[i - W] - y[i - W + 1];
				float g = (float) Math.sqrt(gx * gx + gy * gy) / 2;
				strong[i] = g > h;
				weak[i] = g > l;
			}
		boolean[] keep = blobs(weak, strong, W, H, 1, t1, null);
		int len = 0;
		for (int i = 0; i < N; i++) if (keep[i]) { len++; result.mpRGB[i] = mix(result.mpRGB[i], 0x00FFFF, 0.7f); }
		m_SLevelWrinkle = clamp(120 * Math.sqrt((double) len / N), 0, 100);
	}

	private int blobCount;

	/** 4-connected components of m that touch a seed (if given), have >= minSize px and extent >= minLen. */
	private boolean[] blobs(boolean[] m, boolean[] seed, int W, int H, int minSize, int minLen, java.util.List<int[]> boxes) {
		boolean[] keep = new boolean[m.length], seen = new boolean[m.length];
		int[] q = new int[m.length];
		blobCount = 0;
		for (int s = 0; s < m.length; s++) {
			if (!m[s] || seen[s]) continue;
			int qn = 0, x0 = W, y0 = H, x1 = 0, y1 = 0;
			boolean seeded = seed == null;
			q[qn++] = s;
			seen[s] = true;
			for (int k = 0; k < qn; k++) {
				int i = q[k], x = i % W, y = i / W;
				seeded |= seed != null && seed[i];
				x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
				int[] nb = { x > 0 ? i - 1 : -1, x < W - 1 ? i + 1 : -1, y > 0 ? i - W : -1, y < H - 1 ? i + W : -1 };
				for (int j : nb) if (j >= 0 && m[j] && !seen[j]) { seen[j] = true; q[qn++] = j; }
			}
			if (!seeded || qn < minSize || Math.max(x1 - x0, y1 - y0) + 1 < minLen) continue;
			blobCount++;
			if (boxes != null) boxes.add(new int[] { x0, y0, x1, y1 });
			for (int k = 0; k < qn; k++) keep[q[k]] = true;
		}
		return keep;
	}

	/** Paints the border pixels of mask m; returns the mask area. */
	private static int outline(boolean[] m, Image img, int rgb) {
		int W = img.mWidth, area = 0;
		for (int i = 0; i < m.length; i++) {
			if (!m[i]) continue;
			area++;
			int x = i % W;
			if (x == 0 || x == W - 1 || i < W || i >= m.length - W || !m[i - 1] || !m[i + 1] || !m[i - W] || !m[i + W])
				img.mpRGB[i] = 0xFF000000 | rgb;
		}
		return area;
	}

	private static void circle(Image img, int cx, int cy, int r, int rgb) {
		for (int a = 0; a < 360; a++) {
			int x = cx + (int) Math.round(r * Math.cos(Math.toRadians(a))), y = cy + (int) Math.round(r * Math.sin(Math.toRadians(a)));
			if (x >= 0 && y >= 0 && x < img.mWidth && y < img.mHeight) img.mpRGB[y * img.mWidth + x] = 0xFF000000 | rgb;
		}
	}

	private static float[] luma(Image img) {
		float[] y = new float[img.mpRGB.length];
		for (int i = 0; i < y.length; i++) {
			int p = img.mpRGB[i];
			y[i] = 0.299f * (p >> 16 & 255) + 0.587f * (p >> 8 & 255) + 0.114f * (p & 255);
		}
		return y;
	}

	/** Box blur of radius r through an integral image. */
	private static float[] blur(float[] v, int W, int H, int r) {
		double[] s = new double[(W + 1) * (H + 1)];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				s[(y + 1) * (W + 1) + x + 1] = v[y * W + x] + s[y * (W + 1) + x + 1] + s[(y + 1) * (W + 1) + x] - s[y * (W + 1) + x];
		float[] out = new float[v.length];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int xa = Math.max(0, x - r), xb = Math.min(W, x + r + 1), ya = Math.max(0, y - r), yb = Math.min(H, y + r + 1);
				out[y * W + x] = (float) ((s[yb * (W + 1) + xb] - s[ya * (W + 1) + xb] - s[yb * (W + 1) + xa] + s[ya * (W + 1) + xa])
						/ ((xb - xa) * (yb - ya)));
			}
		return out;
	}

	/** sRGB (0-255) to CIELab, D65. */
	private static void lab(double r, double g, double b, float[] out) {
		double[] c = { r / 255, g / 255, b / 255 };
		for (int i = 0; i < 3; i++) c[i] = c[i] <= 0.04045 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
		double x = f((0.4124 * c[0] + 0.3576 * c[1] + 0.1805 * c[2]) / 0.95047);
		double y = f(0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2]);
		double z = f((0.0193 * c[0] + 0.1192 * c[1] + 0.9505 * c[2]) / 1.08883);
		out[0] = (float) (116 * y - 16);
		out[1] = (float) (500 * (x - y));
		out[2] = (float) (200 * (y - z));
	}

	private static double f(double t) {
		return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116;
	}

	private static int mix(int p, int rgb, float a) {
		int r = (int) ((p >> 16 & 255) * (1 - a) + (rgb >> 16 & 255) * a);
		int g = (int) ((p >> 8 & 255) * (1 - a) + (rgb >> 8 & 255) * a);
		int b = (int) ((p & 255) * (1 - a) + (rgb & 255) * a);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	private static double clamp(double v, double lo, double hi) {
		return Math.max(lo, Math.min(hi, v));
	}
}

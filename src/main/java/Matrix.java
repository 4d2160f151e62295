// 4x4 matrix in 16.16 fixed point (65536 == 1.0).
final class Matrix {
   /**
    * Element mRC sits in row R, column C. transform adds m03, m13 and m23 as the translation
    * column, so points are column vectors multiplied on the right. Every element is 16.16, so the
    * identity has 65536 on its diagonal.
    */
   int m00;
   int m01;
   int m02;
   int m03;
   int m10;
   int m11;
   int m12;
   int m13;
   int m20;
   int m21;
   int m22;
   int m23;
   int m30;
   int m31;
   int m32;
   int m33;
   /**
    * These scratch matrices are shared by every instance. rotate and
    * rotateByQuaternionTransposed build the rotation in tempRotation and the product in tempProduct,
    * so those calls must not interleave or run at the same time on different threads.
    */
   private static Matrix tempRotation = new Matrix();
   private static Matrix tempProduct = new Matrix();
   /**
    * These one-element wrappers let projectVertex reuse the array loop for a single vertex.
    * They keep referencing the last vertices passed until the next call.
    */
   private static Vertex[] tempInVerts = new Vertex[1];
   private static Vertex[] tempOutVerts = new Vertex[1];

   /**
    * Fields start at zero, not identity, so call setIdentity or another setter before using the
    * matrix.
    */
   Matrix() {
   }

   /**
    * Copies all sixteen elements; other may be this.
    */
   final void set(Matrix other) {
      this.m00 = other.m00;
      this.m01 = other.m01;
      this.m02 = other.m02;
      this.m03 = other.m03;
      this.m10 = other.m10;
      this.m11 = other.m11;
      this.m12 = other.m12;
      this.m13 = other.m13;
      this.m20 = other.m20;
      this.m21 = other.m21;
      this.m22 = other.m22;
      this.m23 = other.m23;
      this.m30 = other.m30;
      this.m31 = other.m31;
      this.m32 = other.m32;
      this.m33 = other.m33;
   }

   /**
    * Reads values in row-major order, so values[3] is m03 and values[12] is m30. The array needs
    * at least 16 entries, or an ArrayIndexOutOfBoundsException is thrown.
    */
   final void setFromArray(int[] values) {
      this.m00 = values[0];
      this.m01 = values[1];
      this.m02 = values[2];
      this.m03 = values[3];
      this.m10 = values[4];
      this.m11 = values[5];
      this.m12 = values[6];
      this.m13 = values[7];
      this.m20 = values[8];
      this.m21 = values[9];
      this.m22 = values[10];
      this.m23 = values[11];
      this.m30 = values[12];
      this.m31 = values[13];
      this.m32 = values[14];
      this.m33 = values[15];
   }

   /**
    * Each element is written as soon as it is read, so other must be a different object. With this
    * == other, m10 would read the m01 just overwritten and the result would be symmetric rather
    * than transposed.
    */
   final void setTransposed(Matrix other) {
      this.m00 = other.m00;
      this.m01 = other.m10;
      this.m02 = other.m20;
      this.m03 = other.m30;
      this.m10 = other.m01;
      this.m11 = other.m11;
      this.m12 = other.m21;
      this.m13 = other.m31;
      this.m20 = other.m02;
      this.m21 = other.m12;
      this.m22 = other.m22;
      this.m23 = other.m32;
      this.m30 = other.m03;
      this.m31 = other.m13;
      this.m32 = other.m23;
      this.m33 = other.m33;
   }

   /**
    * Builds a pure rotation from q, with a zero translation column and bottom row (0, 0, 0,
    * 65536). Each product is narrowed to 16.16 before it is added. For q = (w 65536, x 0, y 0, z
    * 0), ww is 65536 and every cross term is zero, giving the identity.
    */
   final void setFromQuaternion(Quaternion q) {
      // The diagonal adds the squares directly, so scaling q by k scales the whole rotation part
      // by k squared; only a unit-length q gives a pure rotation.
      int ww = (int)((long)q.w * (long)q.w >> 16);
      int xx = (int)((long)q.x * (long)q.x >> 16);
      int yy = (int)((long)q.y * (long)q.y >> 16);
      int zz = (int)((long)q.z * (long)q.z >> 16);
      this.m00 = ww + xx - yy - zz;
      this.m01 = 2 * ((int)((long)q.x * (long)q.y >> 16) + (int)((long)q.w * (long)q.z >> 16));
      this.m02 = 2 * ((int)((long)q.x * (long)q.z >> 16) - (int)((long)q.w * (long)q.y >> 16));
      this.m03 = 0;
      this.m10 = 2 * ((int)((long)q.x * (long)q.y >> 16) - (int)((long)q.w * (long)q.z >> 16));
      this.m11 = ww - xx + yy - zz;
      this.m12 = 2 * ((int)((long)q.y * (long)q.z >> 16) + (int)((long)q.w * (long)q.x >> 16));
      this.m13 = 0;
      this.m20 = 2 * ((int)((long)q.x * (long)q.z >> 16) + (int)((long)q.w * (long)q.y >> 16));
      this.m21 = 2 * ((int)((long)q.y * (long)q.z >> 16) - (int)((long)q.w * (long)q.x >> 16));
      this.m22 = ww - xx - yy + zz;
      this.m23 = 0;
      this.m30 = 0;
      this.m31 = 0;
      this.m32 = 0;
      this.m33 = 65536;
   }

   /**
    * Stores left * right in this, summing each row of left against each column of right over all
    * four indices. Every term is shifted back to 16.16 before the sum, so each element truncates
    * four times. Fields of this are written while left and right are still being read, so this
    * must be neither of them.
    */
   final void multiply(Matrix left, Matrix right) {
      // Example: with left as the identity, only the diagonal term survives in each sum, 65536 *
      // right.mRC >> 16, so right comes back unchanged.
      this.m00 =
         (int)((long)left.m00 * (long)right.m00 >> 16)
            + (int)((long)left.m01 * (long)right.m10 >> 16)
            + (int)((long)left.m02 * (long)right.m20 >> 16)
            + (int)((long)left.m03 * (long)right.m30 >> 16);
      this.m01 =
         (int)((long)left.m00 * (long)right.m01 >> 16)
            + (int)((long)left.m01 * (long)right.m11 >> 16)
            + (int)((long)left.m02 * (long)right.m21 >> 16)
            + (int)((long)left.m03 * (long)right.m31 >> 16);
      this.m02 =
         (int)((long)left.m00 * (long)right.m02 >> 16)
            + (int)((long)left.m01 * (long)right.m12 >> 16)
            + (int)((long)left.m02 * (long)right.m22 >> 16)
            + (int)((long)left.m03 * (long)right.m32 >> 16);
      this.m03 =
         (int)((long)left.m00 * (long)right.m03 >> 16)
            + (int)((long)left.m01 * (long)right.m13 >> 16)
            + (int)((long)left.m02 * (long)right.m23 >> 16)
            + (int)((long)left.m03 * (long)right.m33 >> 16);
      this.m10 =
         (int)((long)left.m10 * (long)right.m00 >> 16)
            + (int)((long)left.m11 * (long)right.m10 >> 16)
            + (int)((long)left.m12 * (long)right.m20 >> 16)
            + (int)((long)left.m13 * (long)right.m30 >> 16);
      this.m11 =
         (int)((long)left.m10 * (long)right.m01 >> 16)
            + (int)((long)left.m11 * (long)right.m11 >> 16)
            + (int)((long)left.m12 * (long)right.m21 >> 16)
            + (int)((long)left.m13 * (long)right.m31 >> 16);
      this.m12 =
         (int)((long)left.m10 * (long)right.m02 >> 16)
            + (int)((long)left.m11 * (long)right.m12 >> 16)
            + (int)((long)left.m12 * (long)right.m22 >> 16)
            + (int)((long)left.m13 * (long)right.m32 >> 16);
      this.m13 =
         (int)((long)left.m10 * (long)right.m03 >> 16)
            + (int)((long)left.m11 * (long)right.m13 >> 16)
            + (int)((long)left.m12 * (long)right.m23 >> 16)
            + (int)((long)left.m13 * (long)right.m33 >> 16);
      this.m20 =
         (int)((long)left.m20 * (long)right.m00 >> 16)
            + (int)((long)left.m21 * (long)right.m10 >> 16)
            + (int)((long)left.m22 * (long)right.m20 >> 16)
            + (int)((long)left.m23 * (long)right.m30 >> 16);
      this.m21 =
         (int)((long)left.m20 * (long)right.m01 >> 16)
            + (int)((long)left.m21 * (long)right.m11 >> 16)
            + (int)((long)left.m22 * (long)right.m21 >> 16)
            + (int)((long)left.m23 * (long)right.m31 >> 16);
      this.m22 =
         (int)((long)left.m20 * (long)right.m02 >> 16)
            + (int)((long)left.m21 * (long)right.m12 >> 16)
            + (int)((long)left.m22 * (long)right.m22 >> 16)
            + (int)((long)left.m23 * (long)right.m32 >> 16);
      this.m23 =
         (int)((long)left.m20 * (long)right.m03 >> 16)
            + (int)((long)left.m21 * (long)right.m13 >> 16)
            + (int)((long)left.m22 * (long)right.m23 >> 16)
            + (int)((long)left.m23 * (long)right.m33 >> 16);
      this.m30 =
         (int)((long)left.m30 * (long)right.m00 >> 16)
            + (int)((long)left.m31 * (long)right.m10 >> 16)
            + (int)((long)left.m32 * (long)right.m20 >> 16)
            + (int)((long)left.m33 * (long)right.m30 >> 16);
      this.m31 =
         (int)((long)left.m30 * (long)right.m01 >> 16)
            + (int)((long)left.m31 * (long)right.m11 >> 16)
            + (int)((long)left.m32 * (long)right.m21 >> 16)
            + (int)((long)left.m33 * (long)right.m31 >> 16);
      this.m32 =
         (int)((long)left.m30 * (long)right.m02 >> 16)
            + (int)((long)left.m31 * (long)right.m12 >> 16)
            + (int)((long)left.m32 * (long)right.m22 >> 16)
            + (int)((long)left.m33 * (long)right.m32 >> 16);
      this.m33 =
         (int)((long)left.m30 * (long)right.m03 >> 16)
            + (int)((long)left.m31 * (long)right.m13 >> 16)
            + (int)((long)left.m32 * (long)right.m23 >> 16)
            + (int)((long)left.m33 * (long)right.m33 >> 16);
   }

   /**
    * Multiplies only the upper-left 3x3 blocks and, for m23, the third row of left against the
    * fourth column of right. Row 3 of right is never read. Every field of this besides these ten
    * keeps its previous value, and the aliasing rule of multiply applies.
    */
   final void multiplyAffine(Matrix left, Matrix right) {
      this.m00 =
         (int)((long)left.m00 * (long)right.m00 >> 16)
            + (int)((long)left.m01 * (long)right.m10 >> 16)
            + (int)((long)left.m02 * (long)right.m20 >> 16);
      this.m01 =
         (int)((long)left.m00 * (long)right.m01 >> 16)
            + (int)((long)left.m01 * (long)right.m11 >> 16)
            + (int)((long)left.m02 * (long)right.m21 >> 16);
      this.m02 =
         (int)((long)left.m00 * (long)right.m02 >> 16)
            + (int)((long)left.m01 * (long)right.m12 >> 16)
            + (int)((long)left.m02 * (long)right.m22 >> 16);
      this.m10 =
         (int)((long)left.m10 * (long)right.m00 >> 16)
            + (int)((long)left.m11 * (long)right.m10 >> 16)
            + (int)((long)left.m12 * (long)right.m20 >> 16);
      this.m11 =
         (int)((long)left.m10 * (long)right.m01 >> 16)
            + (int)((long)left.m11 * (long)right.m11 >> 16)
            + (int)((long)left.m12 * (long)right.m21 >> 16);
      this.m12 =
         (int)((long)left.m10 * (long)right.m02 >> 16)
            + (int)((long)left.m11 * (long)right.m12 >> 16)
            + (int)((long)left.m12 * (long)right.m22 >> 16);
      this.m20 =
         (int)((long)left.m20 * (long)right.m00 >> 16)
            + (int)((long)left.m21 * (long)right.m10 >> 16)
            + (int)((long)left.m22 * (long)right.m20 >> 16);
      this.m21 =
         (int)((long)left.m20 * (long)right.m01 >> 16)
            + (int)((long)left.m21 * (long)right.m11 >> 16)
            + (int)((long)left.m22 * (long)right.m21 >> 16);
      this.m22 =
         (int)((long)left.m20 * (long)right.m02 >> 16)
            + (int)((long)left.m21 * (long)right.m12 >> 16)
            + (int)((long)left.m22 * (long)right.m22 >> 16);
      this.m23 =
         (int)((long)left.m20 * (long)right.m03 >> 16)
            + (int)((long)left.m21 * (long)right.m13 >> 16)
            + (int)((long)left.m22 * (long)right.m23 >> 16);
   }

   /**
    * Projects each input vertex and writes x, y and w into the outVerts element at the same index,
    * so outVerts needs at least as many allocated entries as inVerts. offsetX and offsetY serve
    * both as the screen centre and as the x and y scale factors. Output z is never written.
    */
   final void projectVertices(Vertex[] inVerts, Vertex[] outVerts, int offsetX, int offsetY) {
      // The centre is moved into 16.16 so it can be added to the fixed-point projected values.
      int shiftX = offsetX << 16;
      int shiftY = offsetY << 16;
      int i = inVerts.length;

      // Walks from the last index down to 0; an empty inVerts writes nothing.
      while (--i >= 0) {
         Vertex in = inVerts[i];
         int vx = in.x;
         int vy = in.y;
         int vz = in.z;
         long x = vx * this.m00
            + vy * this.m01
            + vz * this.m02
            + this.m03;
         long y = vx * this.m10
            + vy * this.m11
            + vz * this.m12
            + this.m13;
         long w = vx * this.m30
            + vy * this.m31
            + vz * this.m32
            + this.m33;
         long scale;
         // scale is 1/w in 16.16. 0x1000000000000 is 2 to the 48th, so w = 131072 (2.0) gives 2^31
         // >> 16 = 32768 (0.5). A w of 0 would divide by zero, so it falls back to 65536 and
         // leaves x and y undivided.
         if (w != 0L) {
            scale = (int)(0x1000000000000L / w >> 16);
         } else {
            scale = 65536L;
         }

         long sx = x * offsetX * scale >> 16 << 0;
         long sy = y * offsetY * scale >> 16;
         long outXLong = shiftX + (sx << 0);
         long outYLong = shiftY - sy >> 16 << 0;
         // out.w receives the undivided w, not its reciprocal.
         Vertex out = outVerts[i];
         out.x = (int)outXLong;
         out.y = (int)outYLong;
         out.w = (int)w;
      }
   }

   // Projects a single vertex in fixed point; the screen y is rounded.
   final void projectVertex(Vertex inVertex, Vertex outVertex, int offsetX, int offsetY) {
      // Wrapping the two vertices makes the loop below run exactly once. inVertex is read and
      // outVertex written, and the two may be the same object, since x, y and z are copied to
      // locals before any output is set.
      tempInVerts[0] = inVertex;
      tempOutVerts[0] = outVertex;
      Vertex[] inVerts = tempInVerts;
      Vertex[] outVerts = tempOutVerts;
      int shiftX = offsetX << 16;
      int shiftY = offsetY << 16;
      int i = inVerts.length;

      while (--i >= 0) {
         Vertex in = inVerts[i];
         int vx = in.x;
         int vy = in.y;
         int vz = in.z;
         // Unlike projectVertices, each product is narrowed to 16.16 before summing, so x, y and w
         // are int values in 16.16.
         int x = (int)((long)vx * (long)this.m00 >> 16)
            + (int)((long)vy * (long)this.m01 >> 16)
            + (int)((long)vz * (long)this.m02 >> 16)
            + this.m03;
         int y = (int)((long)vx * (long)this.m10 >> 16)
            + (int)((long)vy * (long)this.m11 >> 16)
            + (int)((long)vz * (long)this.m12 >> 16)
            + this.m13;
         int w = (int)((long)vx * (long)this.m30 >> 16)
            + (int)((long)vy * (long)this.m31 >> 16)
            + (int)((long)vz * (long)this.m32 >> 16)
            + this.m33;
         int scale;
         // This is the same reciprocal as in projectVertices: w = 65536 gives scale 65536, and w =
         // 0 falls back to 65536.
         if (w != 0) {
            scale = (int)(0x1000000000000L / w >> 16);
         } else {
            scale = 65536;
         }

         // outX stays in 16.16. With x = 0 it is just shiftX, the centre column shifted left by
         // 16.
         int outX = (int)((long)x * offsetX * (long)scale >> 16) + shiftX;
         // outY ends in whole rows, and a larger projected y gives a smaller row. Adding 32768
         // (one half) before the shift picks the nearest row. Example: offsetY 160 and a projected
         // term of 98304 give (10485760 - 98304 + 32768) >> 16 = 159.
         int outY = shiftY - (int)((long)y * offsetY * (long)scale >> 16) + 32768 >> 16;
         Vertex out = outVerts[i];
         out.x = outX;
         out.y = outY;
         out.w = w;
      }
   }

   /**
    * Applies the whole matrix to (in.x, in.y, in.z, 1) and writes all four components, with w
    * taken from the bottom row. out must not be in, because out.x is written before in.x is read
    * again for out.y.
    */
   final void transform(Vertex in, Vertex out) {
      out.x =
         (int)((long)in.x * (long)this.m00 >> 16)
            + (int)((long)in.y * (long)this.m01 >> 16)
            + (int)((long)in.z * (long)this.m02 >> 16)
            + this.m03;
      out.y =
         (int)((long)in.x * (long)this.m10 >> 16)
            + (int)((long)in.y * (long)this.m11 >> 16)
            + (int)((long)in.z * (long)this.m12 >> 16)
            + this.m13;
      out.z =
         (int)((long)in.x * (long)this.m20 >> 16)
            + (int)((long)in.y * (long)this.m21 >> 16)
            + (int)((long)in.z * (long)this.m22 >> 16)
            + this.m23;
      out.w =
         (int)((long)in.x * (long)this.m30 >> 16)
            + (int)((long)in.y * (long)this.m31 >> 16)
            + (int)((long)in.z * (long)this.m32 >> 16)
            + this.m33;
   }

   /**
    * After this call, transform returns its input unchanged with w = 65536.
    */
   final void setIdentity() {
      this.m00 = this.m11 = this.m22 = this.m33 = 65536;
      this.m01 = this.m02 = this.m03 = this.m10 = this.m12 = this.m13 = this.m20 = this.m21 = this.m23 = this.m30 = this.m31 = this.m32 = 0;
   }

   /**
    * Fills a perspective projection, with fovy in degrees and aspect as width over height. The
    * values are computed in float and truncated to 16.16 int values. Example: fovy 90 gives f =
    * tan(45 degrees) = 1, so m11 = 65536, and with aspect 2, m00 = 32768.
    */
   final void setPerspective(float fovy, float aspect, float zNear, float zFar) {
      // Degrees times pi over 360 is half the field of view in radians, so f is the tangent of the
      // half-angle and 65536 / f is its cotangent in 16.16.
      float f = (float)Math.tan(fovy * 3.1415927F / 360.0F);
      float range = zNear - zFar;
      this.m00 = (int)(65536.0F / (f * aspect));
      this.m01 = 0;
      this.m02 = 0;
      this.m03 = 0;
      this.m10 = 0;
      this.m11 = (int)(65536.0F / f);
      this.m12 = 0;
      this.m13 = 0;
      this.m20 = 0;
      this.m21 = 0;
      // range is zNear - zFar, which is negative when zNear < zFar, and that makes m22 and m23
      // negative.
      this.m22 = (int)((zFar + zNear) / range * 65536.0F);
      this.m23 = (int)(2.0F * (zNear * zFar) / range * 65536.0F);
      this.m30 = 0;
      this.m31 = 0;
      // With m32 = -65536 and m33 = 0, w becomes the negated z, so points lying along negative z
      // get positive w.
      this.m32 = -65536;
      this.m33 = 0;
   }

   /**
    * Sums the three products in one long and shifts once, so it rounds once rather than once per
    * term as the other methods do.
    */
   private static int dot3(
      int xa, int ya, int za, int xb, int yb, int zb
   ) {
      return (int)((long)xa * xb + (long)ya * yb + (long)za * zb >> 16);
   }

   /**
    * Inverts a rigid transform: the upper 3x3 is transposed, and the new translation is minus that
    * transpose applied to the old one. This matches the true inverse only when the upper 3x3 of
    * other is a pure rotation. Reads and writes interleave, so other must not be this.
    */
   final void setInverse(Matrix other) {
      this.m00 = other.m00;
      this.m01 = other.m10;
      this.m02 = other.m20;
      // Example: if other is a pure translation by (t, 0, 0) with an identity rotation, row
      // (65536, 0, 0) dotted with (t, 0, 0) is t, so m03 becomes -t.
      this.m03 = -dot3(
         other.m00,
         other.m10,
         other.m20,
         other.m03,
         other.m13,
         other.m23
      );
      this.m10 = other.m01;
      this.m11 = other.m11;
      this.m12 = other.m21;
      this.m13 = -dot3(
         other.m01,
         other.m11,
         other.m21,
         other.m03,
         other.m13,
         other.m23
      );
      this.m20 = other.m02;
      this.m21 = other.m12;
      this.m22 = other.m22;
      this.m23 = -dot3(
         other.m02,
         other.m12,
         other.m22,
         other.m03,
         other.m13,
         other.m23
      );
      // The bottom row is reset to (0, 0, 0, 65536) whatever other holds, so any projection in
      // other is dropped.
      this.m30 = 0;
      this.m31 = 0;
      this.m32 = 0;
      this.m33 = 65536;
   }

   /**
    * Post-multiplies by a translation, this = this * T(tx, ty, tz), so only the fourth column
    * changes: each row adds its first three elements dotted with (tx, ty, tz). On an identity,
    * translate(65536, 0, 0) raises m03 by 65536 and nothing else.
    */
   final void translate(int tx, int ty, int tz) {
      this.m03 +=
         (int)((long)this.m00 * (long)tx >> 16)
            + (int)((long)this.m01 * (long)ty >> 16)
            + (int)((long)this.m02 * (long)tz >> 16);
      this.m13 +=
         (int)((long)this.m10 * (long)tx >> 16)
            + (int)((long)this.m11 * (long)ty >> 16)
            + (int)((long)this.m12 * (long)tz >> 16);
      this.m23 +=
         (int)((long)this.m20 * (long)tx >> 16)
            + (int)((long)this.m21 * (long)ty >> 16)
            + (int)((long)this.m22 * (long)tz >> 16);
      // Row 3 is updated too. On a matrix from setPerspective, m32 = -65536 makes m33 fall by tz.
      this.m33 +=
         (int)((long)this.m30 * (long)tx >> 16)
            + (int)((long)this.m31 * (long)ty >> 16)
            + (int)((long)this.m32 * (long)tz >> 16);
   }

   /**
    * Overwrites everything with an identity holding (tx, ty, tz) in the translation column; the
    * arguments are used as given, already in 16.16.
    */
   final void setTranslation(int tx, int ty, int tz) {
      this.m00 = this.m11 = this.m22 = this.m33 = 65536;
      this.m01 = this.m02 = this.m03 = this.m10 = this.m12 = this.m13 = this.m20 = this.m21 = this.m23 = this.m30 = this.m31 = this.m32 = 0;
      this.m03 = tx;
      this.m13 = ty;
      this.m23 = tz;
   }

   /**
    * Post-multiplies by diag(sx, sy, sz, 65536), scaling columns 0, 1 and 2 and leaving the
    * translation column as it is. sx = 131072 doubles column 0, and a factor of 0 collapses that
    * axis.
    */
   final void scale(int sx, int sy, int sz) {
      this.m00 = (int)((long)this.m00 * (long)sx >> 16);
      this.m01 = (int)((long)this.m01 * (long)sy >> 16);
      this.m02 = (int)((long)this.m02 * (long)sz >> 16);
      this.m10 = (int)((long)this.m10 * (long)sx >> 16);
      this.m11 = (int)((long)this.m11 * (long)sy >> 16);
      this.m12 = (int)((long)this.m12 * (long)sz >> 16);
      this.m20 = (int)((long)this.m20 * (long)sx >> 16);
      this.m21 = (int)((long)this.m21 * (long)sy >> 16);
      this.m22 = (int)((long)this.m22 * (long)sz >> 16);
      this.m30 = (int)((long)this.m30 * (long)sx >> 16);
      this.m31 = (int)((long)this.m31 * (long)sy >> 16);
      this.m32 = (int)((long)this.m32 * (long)sz >> 16);
   }

   /**
    * Overwrites the whole matrix with diag(sx, sy, sz, 65536) without reading the old contents.
    */
   final void setScale(int sx, int sy, int sz) {
      this.m01 = this.m02 = this.m03 = this.m10 = this.m12 = this.m13 = this.m20 = this.m21 = this.m23 = this.m30 = this.m31 = this.m32 = 0;
      this.m00 = sx;
      this.m11 = sy;
      this.m22 = sz;
      this.m33 = 65536;
   }

   /**
    * Post-multiplies this by a rotation of angle about (axisX, axisY, axisZ), built in tempRotation
    * with the axis-angle formula. The axis must be unit length in 16.16 for a pure rotation. For
    * the axis (0, 0, 65536), m00 and m11 become cosA, m01 is -sinA, m10 is sinA and m22 is 65536.
    */
   final void rotate(int angle, int axisX, int axisY, int axisZ) {
      Matrix rotation = tempRotation;
      // The sine is taken as Trig.cos of Trig.quarterTurn minus angle, so angle uses the angle
      // unit of Trig, and both results are then used as 16.16.
      int sinA = Trig.cos(Trig.quarterTurn - angle);
      int cosA = Trig.cos(angle);
      // oneMinusCosA is 1 - cos in 16.16. The three products with it and the three with sinA are the
      // per-axis terms shared by the off-diagonal entries.
      int oneMinusCosA = 65536 - cosA;
      int axt = (int)((long)axisX * (long)oneMinusCosA >> 16);
      int ayt = (int)((long)axisY * (long)oneMinusCosA >> 16);
      int azt = (int)((long)axisZ * (long)oneMinusCosA >> 16);
      int axs = (int)((long)axisX * (long)sinA >> 16);
      int ays = (int)((long)axisY * (long)sinA >> 16);
      int azs = (int)((long)axisZ * (long)sinA >> 16);
      int xyt = (int)((long)axisX * (long)ayt >> 16);
      int yzt = (int)((long)axisY * (long)azt >> 16);
      int zxt = (int)((long)axisZ * (long)axt >> 16);
      rotation.m00 = cosA + (int)((long)axisX * (long)axt >> 16);
      rotation.m01 = xyt - azs;
      rotation.m02 = zxt + ays;
      rotation.m03 = 0;
      rotation.m10 = xyt + azs;
      rotation.m11 = cosA + (int)((long)axisY * (long)ayt >> 16);
      rotation.m12 = yzt - axs;
      rotation.m13 = 0;
      rotation.m20 = zxt - ays;
      rotation.m21 = yzt + axs;
      rotation.m22 = cosA + (int)((long)axisZ * (long)azt >> 16);
      rotation.m23 = 0;
      rotation.m30 = 0;
      rotation.m31 = 0;
      rotation.m32 = 0;
      rotation.m33 = 65536;
      // multiply cannot write into one of its operands, so the product goes to tempProduct and is
      // then copied back into this.
      tempProduct.multiply(this, tempRotation);
      this.set(tempProduct);
   }

   /**
    * Post-multiplies this by the rotation for q rather than overwriting it. The rotation, built in
    * tempRotation, is for a unit q the transpose of what setFromQuaternion writes.
    */
   final void rotateByQuaternionTransposed(Quaternion q) {
      Matrix rotation = tempRotation;
      // Doubling one factor before the 16.16 product gives 2ab directly. The diagonal uses 1 -
      // 2(...), which matches setFromQuaternion only for a unit-length q.
      int yy2 = (int)((long)(2 * q.y) * (long)q.y >> 16);
      int zz2 = (int)((long)(2 * q.z) * (long)q.z >> 16);
      int xy2 = (int)((long)(2 * q.x) * (long)q.y >> 16);
      int wz2 = (int)((long)(2 * q.z) * (long)q.w >> 16);
      int xz2 = (int)((long)(2 * q.x) * (long)q.z >> 16);
      int wy2 = (int)((long)(2 * q.y) * (long)q.w >> 16);
      int xx2 = (int)((long)(2 * q.x) * (long)q.x >> 16);
      int yz2 = (int)((long)(2 * q.y) * (long)q.z >> 16);
      int wx2 = (int)((long)(2 * q.x) * (long)q.w >> 16);
      rotation.m00 = 65536 - (yy2 + zz2);
      rotation.m01 = xy2 - wz2;
      rotation.m02 = xz2 + wy2;
      rotation.m03 = 0;
      rotation.m10 = xy2 + wz2;
      rotation.m11 = 65536 - (xx2 + zz2);
      rotation.m12 = yz2 - wx2;
      rotation.m13 = 0;
      rotation.m20 = xz2 - wy2;
      rotation.m21 = yz2 + wx2;
      rotation.m22 = 65536 - (xx2 + yy2);
      rotation.m23 = 0;
      rotation.m30 = 0;
      rotation.m31 = 0;
      rotation.m32 = 0;
      rotation.m33 = 65536;
      tempProduct.multiply(this, tempRotation);
      this.set(tempProduct);
   }
}

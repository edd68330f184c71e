/*
 * A mutable 2D float vector: the static helpers return new vectors and leave their arguments
 * unchanged, while set and add change this vector and return it for chaining.
 */
package com.synolor.stikbot;

public class Vector2D {

    private float x;
    private float y;

    public Vector2D()
    {

    }

    public Vector2D(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public Vector2D(Vector2D point)
    {
        x = point.x;
        y = point.y;
    }

    public static Vector2D subtract(Vector2D a, Vector2D b)
    {
        return new Vector2D(a.x-b.x, a.y-b.y);
    }

    /**
     * Returns the signed angle in radians from v1 to v2 as a plain atan2 difference, not wrapped:
     * (1,0) to (0,1) gives π/2, the reverse gives -π/2, and results can approach ±2π.
     */
    public static float angleBetween(Vector2D v1, Vector2D v2)
    {
        v1 = normalize(v1);
        v2 = normalize(v2);

        double q1 = Math.atan2(v2.y, v2.x);
        double q2 = Math.atan2(v1.y, v1.x);
        return (float)(q1-q2);
    }

    public static Vector2D normalize(Vector2D vec)
    {
        float k = vec.length();
        // A zero-length vector gives (0,0) instead of dividing by zero.
        if(k == 0) return new Vector2D();

        return new Vector2D(vec.x/k, vec.y/k);
    }

    public float getX()
    {
        return this.x;
    }

    public Vector2D set(float x, float y)
    {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2D set(Vector2D point)
    {
        this.x = point.getX();
        this.y = point.getY();
        return this;
    }

    public float getY()
    {
        return this.y;
    }

    public Vector2D add(Vector2D point)
    {
        this.x += point.getX();
        this.y += point.getY();
        return this;
    }

    public float length()
    {
        return (float)Math.sqrt(x*x + y*y);
    }

    public String toString()
    {
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("(%.4f, %.4f)", x, y);
    }
}

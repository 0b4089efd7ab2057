/*
 * Holds a ray as an origin point plus a direction in two final Vector3 fields that are set in
 * place and never reassigned. The two-argument constructor normalizes the direction, and equals
 * and hashCode compare both vectors.
 */
package geometry;

import java.io.Serializable;

import math.Vector3;

/** Encapsulates a ray, that is, an starting point ({@link Ray#origin}) and a direction ({@link Ray#direction}). */
public class Ray implements Serializable{
	static Vector3 zero = new Vector3();
	public final Vector3 origin = new Vector3();
	public final Vector3 direction = new Vector3();
	public Ray(){

	}
	public boolean equals(Object obj) {
        if(obj == this)
            return true;
        // Comparing exact classes keeps a subclass instance from ever equalling a plain Ray.
        if(obj == null || obj.getClass() != getClass())
            return false;
        Ray ray = (Ray)obj;
        return direction.equals(ray.direction) && origin.equals(ray.origin);
    }
	public int hashCode()
    {
        // Mixes in the direction hash with a factor of 73 so that swapping origin and direction
        // usually changes the result.
        return 73 * (73 + direction.hashCode()) + origin.hashCode();
    }
	public String toString()
    {
        return (new StringBuilder()).append("ray [").append(origin).append(":").append(direction).append("]").toString();
    }
	 public Ray(Vector3 origin, Vector3 direction)
	    {
	        this.origin.set(origin);
	        // Normalized here, so two rays built with (0,0,2) and (0,0,5) as directions have equal
	        // direction vectors.
	        this.direction.set(direction).normalize();
	    }
}

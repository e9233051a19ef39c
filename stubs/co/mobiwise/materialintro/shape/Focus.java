// Stand-in for the co.mobiwise.materialintro library, which no registry serves.
package co.mobiwise.materialintro.shape;

public enum Focus {
    MINIMUM
}

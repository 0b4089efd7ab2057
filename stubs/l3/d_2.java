// Stand-in for the vendor usage-statistics SDK's package type.
package l3;

public enum d_2 {
    APP
}

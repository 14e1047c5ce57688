/*
 * A three-level label that sorts by level1, then level2, then level3, so sorted collections of
 * these entries group under their upper levels.
 */
package com.syrotia.android.mytimetracker.entities;

public class SpinnerEntry implements Comparable<SpinnerEntry>{

    private String level1;
    private String level2;
    private String level3;

    public void setLevel1(String level1) {
        this.level1 = level1;
    }

    public String getLevel1() {
        return level1;
    }

    public void setLevel2(String level2) {
        this.level2 = level2;
    }

    public String getLevel2() {
        return level2;
    }

    public void setLevel3(String level3) {
        this.level3 = level3;
    }

    public String getLevel3() {
        return level3;
    }

    @Override
    public int compareTo(SpinnerEntry se) {
        // Stays 0 when the argument is null, so a null entry compares as equal.
        int iLev = 0;
        if (se != null)
            iLev = this.getLevel1().compareTo(se.getLevel1());

        if (se != null && iLev == 0) {
            // A missing level2 sorts after a present one: null here against a set value gives 1,
            // the reverse gives -1, and two nulls tie.
            if (this.getLevel2() == null)
                if (se.getLevel2() == null)
                    iLev = 0;
                else
                    iLev = 1;
            else {
                if (se.getLevel2() == null)
                    iLev = -1;
                else
                    iLev = this.getLevel2().compareTo(se.getLevel2());
            }
            // Level3 is only consulted when both upper levels tie, with the same null-last rule;
            // for example (A, B, null) against (A, B, C) returns 1.
            if (iLev == 0) {
                if (this.getLevel3() == null) {
                    if (se.getLevel3() == null)
                        iLev = 0;
                    else
                        iLev = 1;
                }
                else {
                    if (se.getLevel3() == null)
                        iLev = -1;
                    else
                        iLev = this.getLevel3().compareTo(se.getLevel3());
                }
            }
        }
        return iLev;
    }
}

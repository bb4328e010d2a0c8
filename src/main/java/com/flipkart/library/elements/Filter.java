/*
 * Pairs an option label with the column key it filters by; both are fixed at construction, and the
 * pair is serializable.
 */
package com.flipkart.library.elements;

import java.io.Serializable;

public class Filter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String option;
    private String column;

    public Filter(String option, String column) {
        this.option = option;
        this.column = column;
    }

    public String getColumn() {
        return column;
    }

    public String getOption() {
        return option;
    }

}

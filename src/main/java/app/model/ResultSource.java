/*
 * Exposes a result object and its detail through two getters.
 */
package app.model;

import n0.r_2;

public interface ResultSource {
    r_2 getResult();
    ResultDetail getDetail();
}

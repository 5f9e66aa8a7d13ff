/*
 * Specializes the shared cascade DAO base class by fixing its direction to "up".
 */
package com.pelbevia.dip.cascade.dao;

public class UpCascadeDAOImpl extends BaseCascadeDAOImpl {
    public UpCascadeDAOImpl() {
        // Set in the constructor, so each instance holds this direction from creation.
        super.setUpOrDown("up");
    }
}

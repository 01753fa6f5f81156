/*
 * Gives read and write access to an element's list of dependencies.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.List;

public interface IDependency {
    List<Dependency> getDependencies();

    void setDependencies(List<Dependency> dependencies);
}

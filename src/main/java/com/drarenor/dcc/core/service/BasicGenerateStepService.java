/*
 * Contract for a generation step that exposes its service name, description and sort order, plus
 * the full list of steps.
 */
package com.drarenor.dcc.core.service;

import java.util.List;

public interface BasicGenerateStepService {


    String getServiceName();
    String getDesc();
    Integer getSort();

    List<BasicGenerateStepService> getValues();
}

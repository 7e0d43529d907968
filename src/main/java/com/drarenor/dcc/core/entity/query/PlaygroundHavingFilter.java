/*
 * A group of having conditions combined by its logical value, holding an initially empty children
 * list.
 */
package com.drarenor.dcc.core.entity.query;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Having条件组
 */
@Data
public class PlaygroundHavingFilter {
    private String logical;
    private List<PlaygroundHavingFilterChildren> children = new ArrayList<>();
}

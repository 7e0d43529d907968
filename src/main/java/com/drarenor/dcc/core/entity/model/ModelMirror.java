package com.drarenor.dcc.core.entity.model;

import lombok.Data;

/**
 * 模型镜像
 */
@Data
public class ModelMirror {
}

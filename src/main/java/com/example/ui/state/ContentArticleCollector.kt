package com.example.ui.state

import com.example.data.local.ContentArticleEntity
import com.example.model.ContentArticle
import kotlinx.coroutines.flow.FlowCollector

class ContentArticleCollector(
    private val downstream: FlowCollector<List<ContentArticle>>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Elements are unchecked until mapped; an empty list emits an empty list.
        downstream.emit((value as List<ContentArticleEntity>).map { it.toDomain() })
    }
}

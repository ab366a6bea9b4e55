package com.example.ui.state

import com.example.data.local.ContentArticleEntity
import com.example.model.ContentArticle
import kotlinx.coroutines.flow.FlowCollector

class ContentArticleCollector(
    private val downstream: FlowCollector<List<ContentArticle>>
) : FlowCollector<List<ContentArticleEntity>> {
    /**
     * Each upstream list causes exactly one downstream emission, and this suspends until
     * downstream accepts it.
     */
    override suspend fun emit(value: List<ContentArticleEntity>) {
        // An empty list emits an empty list.
        downstream.emit(value.map { it.toDomain() })
    }
}

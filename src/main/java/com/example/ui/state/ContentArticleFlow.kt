/*
 * Wraps an entity-list flow as a flow of domain article lists. Each collect call collects upstream
 * once, with ContentArticleCollector converting every list.
 */
package com.example.ui.state

import com.example.data.local.ContentArticleEntity
import com.example.model.ContentArticle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContentArticleFlow(
    private val upstream: Flow<List<ContentArticleEntity>>
) : Flow<List<ContentArticle>> {
    override suspend fun collect(collector: FlowCollector<List<ContentArticle>>) {
        upstream.collect(ContentArticleCollector(collector))
    }
}

/*
 * Immutable record of an id, a name and a group id, made only through the nested builder because
 * the constructor is private. Each setter on the builder returns the builder itself, so calls can
 * be chained. Every build call copies the builder's current values into a new record. Fields never
 * set keep their Java defaults: 0 for the ids and null for the name.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

public class SkuRecord {
    public final long id;
    public final String name;
    public final long groupId;

    private SkuRecord(SkuRecordBuilder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.groupId = builder.groupId;
    }

    public static class SkuRecordBuilder {
        private long id;
        private String name;
        private long groupId;

        public SkuRecordBuilder withId(long id) {
            this.id = id;
            return this;
        }

        public SkuRecordBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public SkuRecordBuilder withGroupId(long groupId) {
            this.groupId = groupId;
            return this;
        }

        public SkuRecord build() {
            return new SkuRecord(this);
        }
    }
}

package legacy.bd.server.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.DefaultManyToMany;
import legacy.bd.util.DefaultOneToMany;
import legacy.bd.util.ManyToMany;
import legacy.bd.util.Maps;
import legacy.bd.util.OneToMany;
import legacy.bd.util.Pair;
import legacy.bd.util.Relation;
import legacy.bd.util.Triple;

/**
 * A poor man's database implementation. It stores entities as a map
 * from an entity's string ID to the entity, and many-to-many/one-to-many
 * relationships as relations between entity IDs. As an example, for a
 * setup with three entities, A, B, and C, where A and B have a one-to-many
 * relationship rAB, and A and C have a many-to-many relationship rAC, the
 * data looks like:
 * A: id1 -> entity1, id2 -> entity2
 * B: id3 -> entity3, id4 -> entity4
 * C: id5 -> entity5, id6 -> entity6
 * rAB: id3 -> id1
 * rAC: id1 -> id5, id1 -> id6
 *
 * The main methods are:
 * addObject and removeObjects
 * addRelationship and removeRelationship
 * populateFromDB - this takes a list of entity IDs and adds the corresponding objects to a collection
 */
public class MiniDB {
    /**
     * Entity type, then key, then field name, then value.
     */
    private Map<String, Map<String, Map<String, Object>>> entities = new HashMap();
    /**
     * For each entity type, the relations it takes part in, oriented so that the type is on the
     * left. removeObjects uses this to cascade deletes.
     */
    private Map<String, List<Relation<String, String>>> entityRelations = new HashMap();
    /**
     * Relation name to relation, in its declared left-to-right direction.
     */
    private Map<String, Relation<String, String>> relations;

    /**
     * Constructor for this DB.
     * @param entityList List of entities recognized as part of this database
     * @param manyToManys Triples describing many-to-many relationships - each triple is (relation name, e1, e2)
     * @param oneToManys Triples describing one-to-many relationships - each triple is (relation name, e1, e2) where e1->*e2
     */
    public MiniDB(List<String> entityList, List<Triple<String, String, String>> manyToManys, List<Triple<String, String, String>> oneToManys) {
        for (String e : entityList) {
            this.entities.put(e, new HashMap());
            this.entityRelations.put(e, new ArrayList());
        }

        this.relations = new HashMap();
        
        for (Triple<String, String, String> m : manyToManys) {
            ManyToMany<String, String> r = new DefaultManyToMany();

            // The left type gets the relation itself and the right type gets its inverse, so
            // remove(key) always removes key as a left-side value. An entity type missing from
            // entityList makes these lookups return null and fail.
            this.entityRelations.get(m.second).add(r);
            this.entityRelations.get(m.third).add(r.inverseRelation());
            
            // A repeated relation name replaces the earlier entry here, while the earlier relation
            // stays in entityRelations.
            this.relations.put(m.first, r);
        }
        
        for (Triple<String, String, String> o : oneToManys) {
            OneToMany<String, String> r = new DefaultOneToMany<String, String>();

            this.entityRelations.get(o.second).add(r);
            this.entityRelations.get(o.third).add(r.inverseRelation());

            this.relations.put(o.first, r);
        }
    }

    /**
     * Turns the relations and the entity keys of this database into a
     * serializable form.
     * @return A Map for serialization
     */
    public Map dump() {
        // Relations become lists of pair maps. Entities become key lists only, so field values are
        // left out.
        Map result = new HashMap();

        Map rels = new HashMap();
        for (String r : this.relations.keySet()) {
            Relation<String, String> rel = this.relations.get(r);
            rels.put(r, toList(rel));
        }

        result.put("relations", rels);

        Map items = new HashMap();
        for (String etype : this.entities.keySet()) {
            Map<String, Map<String, Object>> es = this.entities.get(etype);
            items.put(etype, new ArrayList(es.keySet()));
        }

        result.put("entities", items);

        return result;
    }

    private static List toList(Relation<String, String> rel) {
        List<Map> result = new ArrayList();

        for (Pair<String, String> s : rel.entries()) result.add(s.toMap());

        return result;
    }

    /**
     * Adds an object with the given key to the given entity
     * @param entity The entity to which the object shall be added
     * @param obj The object to be added. This is a map from name of the field to value of that field
     * @param key The key to use to reference this object
     */
    public void addObject(String entity, Map<String, Object> obj, String key) {
        // The field map is copied, so later changes to the caller's map do not reach the database.
        // An existing key is silently replaced, so callers check containsObject first.
        this.entities.get(entity).put(key, new HashMap(obj));
    }

    /**
     * Removes the given keys from the list objects associated with the given entity
     * @param entity The entity to delete from
     * @param keys The keys to be deleted from this entity
     */
    public void removeObjects(String entity, Collection<String> keys) {
        // Keys that are not present are ignored by removeAll. Every relation touching this entity
        // type loses those keys as well.
        this.entities.get(entity).keySet().removeAll(keys);

        for (Relation<String, String> r : this.entityRelations.get(entity)) {
            for (String k : keys) r.remove(k);
        }
    }

    /**
     * Single-key form of removeObjects with the same cascade.
     */
    public void removeObject(String entity, String key) {
        this.entities.get(entity).remove(key);
        
        for (Relation<String, String> r : this.entityRelations.get(entity)) {
            r.remove(key);
        }
    }

    /**
     * Adds the given (first, second) tuple to the relation
     * @param relation
     * @param first
     * @param second
     */
    public void addRelationship(String relation, String first, String second) {
        // An unknown relation name causes a NullPointerException.
        this.relations.get(relation).add(first, second);
    }

    /**
     * Remove the given (first, second) tuple from the given relation
     * @param relation
     * @param first
     * @param second
     */
    public void removeRelationship(String relation, String first, String second) {
        this.relations.get(relation).remove(first, second);
    }

    /**
     * Checks whether the relation contains the given (first, second) tuple
     * @param relation
     * @param first
     * @param second
     * @return True if it does, false otherwise
     */
    public boolean containsRelationship(String relation, String first, String second) {
        return this.relations.get(relation).contains(first, second);
    }

    /**
     * Returns the forward mapping of the given relation name
     * @param relation
     * @return The forward map associated with this object
     */
    public Map<String, Set<String>> forward(String relation) {
        // Unlike forward(relation, key), a lookup in this map yields null for a missing key.
        return this.relations.get(relation).forward();
    }

    /**
     * Returns the result of executing a single lookup in the forward map associated with the given relation name
     * @param relation The name of the relation
     * @param key The key to look up
     * @return The result of the lookup
     */
    public Set<String> forward(String relation, String key) {
        Set<String> result = forward(relation).get(key);

        // Never returns null. A missing key gives an immutable empty set, so callers must not add
        // to the result.
        if (result == null) return Collections.emptySet();
        else return result;
    }

    /**
     * Returns the reverse map associated with the given relation name
     * @param relation
     * @return The reverse map associated with this object
     */
    public Map<String, Set<String>> reverse(String relation) {
        return this.relations.get(relation).reverse();
    }

    /**
     * Looks up key in the reverse for the given relation, and returns the result of the lookup
     * @param relation Name of relation
     * @param key Key
     * @return The result of the lookup
     */
    public Set<String> reverse(String relation, String key) {
        Set<String> result = reverse(relation).get(key);

        if (result == null) return Collections.emptySet();
        else return result;
    }

    /**
     * If the current relation has a one-to-many relationship, i.e. any one value of 'second' may belong to only one key, then
     * this returns a reverse map from values to keys.
     * @param relation
     * @return If the current relation has a one-to-many relationship, i.e. any one value of 'second' may belong to only one key, then
     * this returns a reverse map from values to keys.
     */
    public Map<String, String> strictReverse(String relation) {
        // Works only for relations declared one-to-many. A many-to-many name causes a
        // ClassCastException.
        return ((OneToMany)this.relations.get(relation)).strictReverse();
    }

    public String strictReverse(String relation, String key) {
        return (String)((OneToMany)this.relations.get(relation)).strictReverse(key);
    }

    public boolean containsObject(String entity, String key) {
        return this.entities.get(entity).containsKey(key);
    }

    public void populateFromDB(Collection<String> keys, String entity, String field, Collection objects) {
        // A null key collection adds nothing. Results are added in the order the keys iterate.
        if (keys != null) {
            Map<String, Map<String, Object>> e = this.entities.get(entity);

            for (String k : keys) {
                objects.add(Maps.sget(Maps.sget(e, k), field));
            }
        }
    }

    /**
     * The order follows HashMap iteration and is not specified.
     */
    public List getAll(String entityType, String field) {
        Map<String, Map<String, Object>> e = this.entities.get(entityType);
        List result = new ArrayList(e.size());
        for (Map<String, Object> m : e.values()) result.add(Maps.sget(m, field));
        return result;
    }

    public Set<String> getKeys(String entityType) {
        // The key set is backed by the entity map. Removing from it deletes entities without the
        // relation cascade that removeObjects performs.
        return this.entities.get(entityType).keySet();
    }

    public Object get(String entityType, String entityID, String field) {
        return Maps.sget(Maps.sget(Maps.sget(entities, entityType), entityID), field);
    }
}

/*
 * Normalization selector inheriting all behaviour from StandardNormalizationSelector unchanged.
 */
package legacy.bd.nexus.process;

class AffyNormalizationSelector extends StandardNormalizationSelector
{
}
